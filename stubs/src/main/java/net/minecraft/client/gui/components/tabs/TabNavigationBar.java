// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.components.tabs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

import org.jspecify.annotations.Nullable;

public class TabNavigationBar implements ContainerEventHandler, Renderable {
    private final List<Tab> tabs = new ArrayList<>();
    private final List<TabButton> tabButtons = new ArrayList<>();
    private @Nullable GuiEventListener focused;
    private boolean isFocused;

    public TabNavigationBar(TabManager tabManager, List<Tab> tabs, int width) {
        for (Tab tab : tabs) {
            this.tabs.add(tab);
            // The width argument is unused and buttons get width 0 here; Minecraft spreads the
            // buttons over that width.
            this.tabButtons.add(new TabButton(tabManager, tab, 0, 24));
        }
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return tabButtons;
    }

    @Override
    public @Nullable GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(@Nullable GuiEventListener focused) {
        this.focused = focused;
    }

    @Override
    public void setFocused(boolean focused) {
        this.isFocused = focused;
    }

    @Override
    public boolean isFocused() {
        return isFocused;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    /**
     * Draws nothing here; Minecraft's bar draws its tab buttons.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }
}
