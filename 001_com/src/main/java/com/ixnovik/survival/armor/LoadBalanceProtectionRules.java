/*
 * Pure Load Balance rules covering eligibility from a rank and player conditions, the chance roll
 * and the damage outcome, with no game state of their own.
 */
package com.ixnovik.survival.armor;

/// Condition and chance rules of Load Balance.
final class LoadBalanceProtectionRules {
    private LoadBalanceProtectionRules() {
    }

    /// Ranks 1-5 qualify while the player is alive and not riding, bleeding, burning, drowning or irradiated.
    static boolean eligible(int rank, Conditions conditions) {
        return rank >= 1
                && rank <= 5
                && conditions != null
                && conditions.alive()
                && !conditions.attached()
                && !conditions.bleeding()
                && !conditions.burning()
                && !conditions.drowning()
                && !conditions.radiation();
    }

    /// Uses inclusive `sample * 100 <= 5 * rank`.
    static boolean absorbs(int rank, float sample) {
        // Non-finite samples and samples outside [0, 1) fail. Rank 5 absorbs a sample of 0.25
        // because 25 <= 25, while rank 1 needs a sample of at most 0.05.
        return rank >= 1
                && rank <= 5
                && Float.isFinite(sample)
                && sample >= 0.0F
                && sample < 1.0F
                && sample * 100.0F <= rank * 5.0F;
    }

    /// An absorbed hit drops finite positive damage to zero; damage is never raised.
    static float damage(float current, boolean absorbed) {
        // Zero, negative, NaN or infinite damage passes through unchanged even when absorbed.
        return absorbed && Float.isFinite(current) && current > 0.0F ? 0.0F : current;
    }

    record Conditions(
            boolean alive,
            boolean attached,
            boolean bleeding,
            boolean burning,
            boolean drowning,
            boolean radiation) {
    }
}
