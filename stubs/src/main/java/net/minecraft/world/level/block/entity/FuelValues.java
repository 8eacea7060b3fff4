// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;

/** The level's fuel burn times, in ticks: the coals (coal, charcoal) burn 1600; no other fuel is known. */
public class FuelValues {
    public int burnDuration(ItemStack stack) {
        return stack.is(ItemTags.COALS) ? 1600 : 0;
    }
}
