/*
 * Tooltip events posted by KlientTooltipMixin: GatherComponents lets listeners edit an item
 * tooltip's text and image entries and set a wrap width before the lines are built; Pre lets
 * them move or cancel a tooltip just before it is drawn. Both are cancellable.
 */
package de.calsator.neofab.neoforge.client.event;

import com.mojang.datafixers.util.Either;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderTooltipEvent extends Event implements ICancellableEvent {
    private final ItemStack itemStack;

    protected RenderTooltipEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    /** The stack the tooltip is for; EMPTY for a tooltip without an item. */
    public ItemStack getItemStack() {
        return itemStack;
    }

    /**
     * The tooltip's entries as an editable list, and the wrap width to use (a positive width makes
     * the poster wrap every text entry to it; -1 leaves wrapping to the default).
     */
    public static class GatherComponents extends RenderTooltipEvent {
        private final int screenWidth;
        private final int screenHeight;
        private final List<Either<FormattedText, TooltipComponent>> tooltipElements;
        private int maxWidth;

        public GatherComponents(ItemStack itemStack, int screenWidth, int screenHeight,
                                List<Either<FormattedText, TooltipComponent>> tooltipElements, int maxWidth) {
            super(itemStack);
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.tooltipElements = tooltipElements;
            this.maxWidth = maxWidth;
        }

        public int getScreenWidth() {
            return screenWidth;
        }

        public int getScreenHeight() {
            return screenHeight;
        }

        public List<Either<FormattedText, TooltipComponent>> getTooltipElements() {
            return tooltipElements;
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        public void setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
        }
    }

    /** The built tooltip just before drawing: listeners may move it or change its font. */
    public static class Pre extends RenderTooltipEvent {
        private final GuiGraphicsExtractor graphics;
        private final int screenWidth;
        private final int screenHeight;
        private final List<ClientTooltipComponent> components;
        private final ClientTooltipPositioner tooltipPositioner;
        private int x;
        private int y;
        private Font font;

        public Pre(ItemStack itemStack, GuiGraphicsExtractor graphics, int x, int y, int screenWidth, int screenHeight,
                   Font font, List<ClientTooltipComponent> components, ClientTooltipPositioner tooltipPositioner) {
            super(itemStack);
            this.graphics = graphics;
            this.x = x;
            this.y = y;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.font = font;
            this.components = components;
            this.tooltipPositioner = tooltipPositioner;
        }

        public GuiGraphicsExtractor getGraphics() {
            return graphics;
        }

        public List<ClientTooltipComponent> getComponents() {
            return components;
        }

        public ClientTooltipPositioner getTooltipPositioner() {
            return tooltipPositioner;
        }

        public int getScreenWidth() {
            return screenWidth;
        }

        public int getScreenHeight() {
            return screenHeight;
        }

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public Font getFont() {
            return font;
        }

        public void setFont(Font font) {
            this.font = font;
        }
    }
}
