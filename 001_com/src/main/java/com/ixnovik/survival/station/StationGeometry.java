/*
 * Maps station-local cell coordinates to world offsets for a horizontal facing and gives the model
 * yaw. rotatePoint turns (x, z) by quarter turns, and cellOffset rounds that result into a
 * BlockPos while keeping y unchanged.
 */
package com.ixnovik.survival.station;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class StationGeometry {
    private StationGeometry() {
    }

    public static double[] rotatePoint(Direction facing, double localX, double localZ) {
        return switch (facing) {
            // SOUTH is a half turn, so local (1, 0) becomes (-1, 0). NORTH and any non-horizontal
            // direction fall to the identity default.
            case SOUTH -> new double[]{-localX, -localZ};
            case EAST -> new double[]{-localZ, localX};
            case WEST -> new double[]{localZ, -localX};
            default -> new double[]{localX, localZ};
        };
    }

    public static BlockPos cellOffset(Direction facing, int x, int y, int z) {
        double[] point = rotatePoint(facing, x, z);
        return new BlockPos((int) Math.round(point[0]), y, (int) Math.round(point[1]));
    }

    public static float yawDegrees(Direction facing) {
        // Direction.toYRot is 0 for SOUTH and 180 for NORTH, so NORTH yields 0 and SOUTH yields
        // 180.
        return 180.0F - facing.toYRot();
    }
}
