/*
 * Geometry for respawn points around a bag: sixteen ring offsets and the distance band a chosen
 * point must fall in. Example: Offset(47, 47) gives 47² + 47² = 4418 and Offset(61, 25) gives 3721
 * + 625 = 4346, so both lie between 65² = 4225 and 67² = 4489.
 */
package com.ixnovik.survival.respawn;

import java.util.List;

public final class RecoveryRespawnRules {
    public static final int VERTICAL_RADIUS = 16;
    public static final List<Offset> RING = List.of(
            new Offset(66, 0), new Offset(61, 25), new Offset(47, 47),
            new Offset(25, 61), new Offset(0, 66), new Offset(-25, 61),
            new Offset(-47, 47), new Offset(-61, 25), new Offset(-66, 0),
            new Offset(-61, -25), new Offset(-47, -47), new Offset(-25, -61),
            new Offset(0, -66), new Offset(25, -61), new Offset(47, -47),
            new Offset(61, -25));

    private RecoveryRespawnRules() {
    }

    /**
     * Compares squared distances, so no square root is needed. A NaN or infinite input fails the
     * isFinite check.
     */
    public static boolean ringDistance(double dx, double dz) {
        double distanceSquared = dx * dx + dz * dz;
        return Double.isFinite(distanceSquared)
                && distanceSquared >= 65.0 * 65.0
                && distanceSquared <= 67.0 * 67.0;
    }

    public record Offset(int x, int z) {
    }
}
