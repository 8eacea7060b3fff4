// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

/** What the mobs spawned together share. */
public interface SpawnGroupData {
}
