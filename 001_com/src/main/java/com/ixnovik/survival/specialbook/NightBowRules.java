/*
 * Turns a base shot speed and a target distance into a boosted speed, or returns the base
 * unchanged when the inputs or the result fall outside the accepted range.
 */
package com.ixnovik.survival.specialbook;

public final class NightBowRules {
    private NightBowRules() {}

    /**
     * Adds a tenth of the destination distance to the shot speed.
     * Invalid inputs, or a result above 2048, keep the base shot speed.
     */
    public static float append(float baseVelocity, int destinationDistance) {
        // The distance must be positive and no larger than the base speed, so base 30 with
        // distance 20 yields 30 + 2 = 32.
        if (!Float.isFinite(baseVelocity) || baseVelocity <= 0.0F || destinationDistance <= 0
                || destinationDistance > baseVelocity || baseVelocity > 2048.0F) {
            return baseVelocity;
        }
        double velocity = baseVelocity + destinationDistance * 0.1;
        return velocity > 2048.0 || velocity > Float.MAX_VALUE ? baseVelocity : (float) velocity;
    }
}
