// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level;

/** Colours a block by the biome around a position. */
public interface ColorResolver {
}
