// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.pathfinder;

/** How a mob wants to pass a block. */
public enum PathComputationType { LAND, WATER, AIR }
