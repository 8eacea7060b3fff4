/*
 * Stateless rules for the unseen-opening melee bonus: which burning targets are excluded, when a
 * heavy-attack power ratio may count, and how much damage each rank adds.
 */
package com.ixnovik.survival.combat;

final class UnseenOpeningRules {
    private UnseenOpeningRules() {
    }

    // A burning demolition zombie must not take the primary entry path.
    static boolean safePrimaryEntry(String entityClassName, boolean onFire) {
        return !onFire || !"net.petemc.undeadnights.entity.DemolitionZombieEntity".equals(entityClassName);
    }

    static double powerRatio(
            Object execution,
            Object currentExecution,
            Object contextExecution,
            boolean sameRanks,
            double ratio
    ) {
        // Any identity mismatch, or a missing execution with a context still present, yields 0,
        // which callers treat as no bonus.
        if (execution != currentExecution) {
            return 0.0D;
        }
        if (execution == null) {
            return contextExecution == null ? 1.0D : 0.0D;
        }
        return contextExecution == execution
                && sameRanks
                && Double.isFinite(ratio)
                && ratio > 0.0D
                ? ratio
                : 0.0D;
    }

    static float append(float base, double basis, int rank) {
        return append(base, basis, rank, 1.0D);
    }

    static float append(float base, double basis, int rank, double ratio) {
        // An invalid rank or invalid inputs return the amount untouched.
        if (rank < 1
                || rank > 5
                || !Float.isFinite(base)
                || base <= 0.0F
                || !Double.isFinite(basis)
                || basis <= 0.0D
                || !Double.isFinite(ratio)
                || ratio <= 0.0D) {
            return base;
        }
        // Each rank adds half of the basis, capped at 2048 and never below the incoming amount.
        double bonus = basis * ratio * (0.50D * rank);
        if (!Double.isFinite(bonus)) {
            return base;
        }
        // Example: base 10, basis 4, rank 3 and ratio 1 give a bonus of 6 and a result of 16; base
        // 3000 comes back unchanged because max keeps the incoming amount.
        return (float) Math.max(base, Math.min(2048.0D, base + bonus));
    }
}
