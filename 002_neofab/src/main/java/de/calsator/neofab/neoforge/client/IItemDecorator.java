/*
 * Draws an overlay on an item stack in a slot, registered through RegisterItemDecorationsEvent.
 */
package de.calsator.neofab.neoforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface IItemDecorator {
    /** Draws the decoration for the stack at the slot position; true when something was drawn. */
    boolean render(GuiGraphicsExtractor guiGraphics, Font font, ItemStack stack, int xOffset, int yOffset);
}
