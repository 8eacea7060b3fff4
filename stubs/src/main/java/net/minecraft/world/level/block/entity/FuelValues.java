// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block.entity;

/** The level's fuel burn times (created by the items stand-in, issue 8, for ItemStack.getBurnTime). */
public class FuelValues {
}
