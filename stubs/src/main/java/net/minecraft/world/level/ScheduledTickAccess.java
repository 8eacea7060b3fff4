// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level;

/** Where block and fluid ticks are scheduled. */
public interface ScheduledTickAccess {
}
