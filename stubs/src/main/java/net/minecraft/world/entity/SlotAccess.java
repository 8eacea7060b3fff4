// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/** Reads and writes one slot's stack. */
public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);
}
