// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.monster;

/** Marks hostile mobs. */
public interface Enemy {
}
