// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block;

/** How a structure is mirrored. */
public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }
