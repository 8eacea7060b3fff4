// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** A readable level: blocks, light and biomes. */
public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    Holder<Biome> getBiome(BlockPos pos);

    default int getMaxLocalRawBrightness(BlockPos pos) {
        return 15;
    }

    default boolean canSeeSky(BlockPos pos) {
        return true;
    }
}
