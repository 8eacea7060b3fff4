// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/**
 * Here create gives a zero-size component that draws nothing, unlike the game, which sizes and
 * draws it.
 */
public interface ClientTooltipComponent {
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTooltipComponent() {
        };
    }

    static ClientTooltipComponent create(TooltipComponent component) {
        return new ClientTooltipComponent() {
        };
    }

    default int getHeight(Font font) {
        return 0;
    }

    default int getWidth(Font font) {
        return 0;
    }

    default boolean showTooltipWithItemInHand() {
        return false;
    }

    default void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {
    }

    default void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) {
    }
}
