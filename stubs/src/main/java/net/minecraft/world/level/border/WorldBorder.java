// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A level's world border: the vanilla default square around the origin. */
public class WorldBorder {
    private static final double HALF_SIZE = 5.9999968E7 / 2.0;

    public boolean isWithinBounds(double x, double z) {
        return x >= -HALF_SIZE && x < HALF_SIZE && z >= -HALF_SIZE && z < HALF_SIZE;
    }

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > -HALF_SIZE && box.minX < HALF_SIZE && box.maxZ > -HALF_SIZE && box.minZ < HALF_SIZE;
    }
}
