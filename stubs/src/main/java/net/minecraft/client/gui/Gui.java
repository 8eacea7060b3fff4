// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/** The in-game interface: HUD, chat, overlay, and the screen the client shows. */
public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private @Nullable Overlay overlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public @Nullable Screen screen() {
        return minecraft.screen;
    }

    public void setScreen(@Nullable Screen screen) {
        minecraft.setScreen(screen);
    }

    public @Nullable Overlay overlay() {
        return overlay;
    }

    public ChatComponent getChat() {
        return hud.getChat();
    }
}
