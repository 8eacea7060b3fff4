/*
 * Pure rules for whether a movement counts as paced running or swimming, and how far a value may
 * climb toward its target in one tick.
 */
package com.ixnovik.survival.engine;

import java.util.OptionalInt;

/** Endurance pace values kept independent from Minecraft. */
final class EndurancePaceRules {
    private EndurancePaceRules() {}

    /**
     * Land needs dry, grounded movement with both horizontal intent and horizontal speed above
     * 0.001. Swimming needs water and either horizontal intent above 0.001 or vertical intent,
     * plus speed above 0.001 counting the vertical part. Any non-finite component rejects the
     * motion.
     */
    static boolean matches(Motion motion) {
        if (motion == null || !motion.permitted() || !motion.sprinting()
                || !finite(motion.intentX(), motion.intentZ(), motion.movementX(),
                motion.movementY(), motion.movementZ())) {
            return false;
        }
        double intent = Math.hypot(motion.intentX(), motion.intentZ());
        double speed = Math.hypot(motion.movementX(), motion.movementZ());
        if (motion.swimming()) {
            return motion.inWater() && (intent > 0.001 || motion.verticalIntent())
                    && Math.hypot(speed, motion.movementY()) > 0.001;
        }
        return !motion.inWater() && motion.grounded() && intent > 0.001 && speed > 0.001;
    }

    static float offsetPerTick(OptionalInt rank) {
        if (rank == null || rank.isEmpty()) return 0.0F;
        return switch (rank.getAsInt()) {
            case 1 -> 0.05F;
            case 2 -> 0.10F;
            case 3, 4, 5 -> 0.15F;
            default -> 0.0F;
        };
    }

    /**
     * `matches` runs before `motion.swimming()`, so a null motion returns `current` without being
     * dereferenced. Example: target 1.0, current 0.95, rank 3 gives min(0.05, 0.15) = 0.05, so the
     * result is 1.0 and never goes past the target.
     */
    static float afterMovement(float target, float current, OptionalInt rank, Motion motion,
            boolean allowedLand, boolean allowedSwim) {
        if (!Float.isFinite(target) || target <= 0.0F || !Float.isFinite(current)
                || current >= target || !matches(motion)
                || (motion.swimming() ? !allowedSwim : !allowedLand)) {
            return current;
        }
        float remaining = target - current;
        if (!Float.isFinite(remaining) || remaining <= 0.0F) return current;
        return Math.min(target, current + Math.min(remaining, offsetPerTick(rank)));
    }

    private static boolean finite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
    }

    record Motion(boolean permitted, boolean sprinting, boolean swimming, boolean inWater,
            boolean grounded, double intentX, double intentZ, boolean verticalIntent,
            double movementX, double movementY, double movementZ) {}
}
