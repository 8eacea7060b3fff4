// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;

import org.jspecify.annotations.Nullable;

public class WidgetTooltipHolder {
    private @Nullable Tooltip tooltip;

    public void set(@Nullable Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public @Nullable Tooltip get() {
        return tooltip;
    }

    protected ClientTooltipPositioner createTooltipPositioner(ScreenRectangle bounds, boolean hovered,
            boolean focused) {
        // Stub ignores its arguments; Minecraft positions tooltips from the widget's bounds.
        return DefaultTooltipPositioner.INSTANCE;
    }
}
