// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class CreateWorldScreen extends Screen {
    private final @Nullable Runnable onClose;
    private final TabManager tabManager = new TabManager();

    private CreateWorldScreen(Minecraft minecraft, @Nullable Runnable onClose) {
        super(Component.empty());
        this.onClose = onClose;
    }

    public static void openFresh(Minecraft minecraft, @Nullable Runnable onClose) {
        minecraft.gui.setScreen(new CreateWorldScreen(minecraft, onClose));
    }

    /** Lays the tabs and footer out again for the size; the widgets stay (the stand-in has no layout to move). */
    @Override
    public void repositionElements() {
    }

    @Override
    public void onClose() {
        if (onClose != null) {
            onClose.run();
        } else {
            super.onClose();
        }
    }
}
