// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

/** A colour by biome and position (grass, foliage, water). */
@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
