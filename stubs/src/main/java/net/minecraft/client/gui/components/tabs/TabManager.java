// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.components.tabs;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jspecify.annotations.Nullable;

public class TabManager {
    private @Nullable Tab currentTab;
    private ScreenRectangle tabArea = ScreenRectangle.empty();

    public @Nullable Tab getCurrentTab() {
        return currentTab;
    }

    public void setTabArea(ScreenRectangle tabArea) {
        this.tabArea = tabArea;
    }

}
