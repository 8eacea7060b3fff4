/*
 * Stateless functions that decide whether a player counts as moving and how much incoming damage
 * is reduced; nothing is kept between calls.
 */
package com.ixnovik.survival.armor;

/** Movement detection and bounded damage reduction for general resistance. */
final class GeneralResistanceRules {
    private GeneralResistanceRules() {}

    static boolean moving(Motion motion) {
        // Missing motion, locomotion that is not on the ground, or any non-finite component counts
        // as not moving.
        if (motion == null || !motion.groundLocomotion()
                || !Double.isFinite(motion.intentX()) || !Double.isFinite(motion.intentZ())
                || !Double.isFinite(motion.moveX()) || !Double.isFinite(motion.moveZ())) return false;
        double commandSquared = (motion.intentX() * motion.intentX())
                + (motion.intentZ() * motion.intentZ());
        double actualSquared = (motion.moveX() * motion.moveX())
                + (motion.moveZ() * motion.moveZ());
        double alignment = (motion.intentX() * motion.moveX())
                + (motion.intentZ() * motion.moveZ());
        // e.g. intent (1, 0) and move (0.1, 0) give 1, 0.01 and 0.1, so the player is moving; move
        // (-0.1, 0) gives an alignment of -0.1, so the player is not.
        return Double.isFinite(commandSquared) && Double.isFinite(actualSquared)
                && Double.isFinite(alignment)
                // Requires intended input, real horizontal movement, and both pointing the same way.
                && commandSquared > 0.0 && actualSquared > 0.00001 && alignment > 0.0;
    }

    static float adjustedDamage(float damage, int protection, int searchedKills, boolean moving) {
        // The shorter overloads default gearQuality and calamityBonus to 0.
        return adjustedDamage(damage, protection, searchedKills, moving, 0);
    }

    static float adjustedDamage(float damage, int protection, int searchedKills, boolean moving,
                                int gearQuality) {
        return adjustedDamage(damage, protection, searchedKills, moving, gearQuality, 0);
    }

    /** calamityBonus must be 0 or 25 percent; any out-of-range input returns the damage unchanged. */
    static float adjustedDamage(float damage, int protection, int searchedKills, boolean moving,
                                int gearQuality, int calamityBonus) {
        // Non-positive or non-finite damage, or any level outside its range, is returned
        // unchanged.
        if (!Float.isFinite(damage) || damage <= 0.0F
                || protection < 0 || protection > 5 || searchedKills < 0 || searchedKills > 5
                || gearQuality < 0 || gearQuality > 5
                || (calamityBonus != 0 && calamityBonus != 25)) return damage;
        // Kills reduce damage only while moving. The maximum is 25 + 25 + 10 + 25 = 85 percent, so
        // at least 15 percent of the damage remains. e.g. damage 10, protection 2, 3 kills while
        // moving, quality 3 and bonus 25 give 10 + 15 + 10 + 25 = 60 percent, a result of 4.
        int reductionPercent = 5 * protection
                + (moving ? 5 * searchedKills : 0) + (gearQuality >= 3 ? 10 : 0) + calamityBonus;
        double targetDouble = (double) damage * (100 - reductionPercent) / 100.0;
        float target = (float) targetDouble;
        // Round up so the float result never falls below the exact reduced damage.
        if (target < targetDouble) {
            target = Math.nextUp(target);
        }
        // Capping at the input keeps the upward rounding from ever returning more than the
        // original damage.
        return Math.min(damage, target);
    }

    record Motion(boolean groundLocomotion, double intentX, double intentZ, double moveX,
                  double moveZ) {}
}
