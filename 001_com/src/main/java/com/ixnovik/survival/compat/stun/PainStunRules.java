/*
 * Also rejects ranks outside 1 to 5 and NaN, infinite or out-of-range rolls; rank 2 resists 0.4
 * but not 0.5.
 */
package com.ixnovik.survival.compat.stun;

/**
 * Resists when the roll in [0, 1) is at most rank × 0.2, so rank 1 resists rolls up to 0.2 and rank 5
 * resists every valid roll.
 */
final class PainStunRules {
    private PainStunRules() {}

    static boolean resists(int rank, float roll) {
        return rank >= 1 && rank <= 5
                && Float.isFinite(roll) && roll >= 0F && roll < 1F
                && roll <= rank * 0.2F;
    }
}
