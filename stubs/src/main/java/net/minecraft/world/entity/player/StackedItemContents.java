// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/** Counts of the items available to a recipe book; the stand-in's recipe book matches nothing, so nothing is counted. */
public class StackedItemContents {
    public void accountSimpleStack(ItemStack stack) {
    }
}
