// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

/** A place that holds one stack (a slot, the carried stack of a menu). */
public interface SlotAccess {
}
