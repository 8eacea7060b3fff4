/*
 * Static rules for the head-loss roll: which ranks and melee roles qualify, the chance from damage
 * and health figures, whether a roll hits, and how damage is raised to a killing amount.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;

final class PowerHeadLossRules {
    private PowerHeadLossRules() {
    }

    /**
     * Only ranks 4 and 5 qualify. The role must be FIRM_SWING or HEAVY_IMPACT, and an absent role
     * fails.
     */
    static boolean eligible(MeleeReference reference, int rank) {
        if (rank < 4 || rank > 5) {
            return false;
        }
        var role = MeleeSkillRules.role(reference).orElse(null);
        return role == CharacterSkillRanks.Role.FIRM_SWING
                || role == CharacterSkillRanks.Role.HEAVY_IMPACT;
    }

    static double chance(int rank, double damage, double normalDamage,
                         double highHealth, double lowHealth) {
        if (rank < 4 || rank > 5 || !Double.isFinite(damage)
                || !Double.isFinite(normalDamage)
                || !Double.isFinite(lowHealth)
                || !Double.isFinite(highHealth) || damage <= 0.0
                || normalDamage <= 0.0 || highHealth < normalDamage
                || !Double.isFinite(lowHealth) || lowHealth <= 0.0) {
            return 0.0;
        }
        // With damage 2, normalDamage 5, highHealth 20 and lowHealth 1.5, the result is
        // 0.5·0.1·1.5 = 0.075. With damage 6 the ratio is 0.3, so flatFactor becomes max(0.25,
        // 0.30) = 0.30 and healthFactor becomes 1, giving 0.45.
        double healthFactor = damage / highHealth;
        double flatFactor = 0.50;
        if (damage >= normalDamage) {
            if (healthFactor >= 0.20) {
                flatFactor = Math.max(flatFactor * 0.50, 0.30);
            }
            healthFactor = 1.0;
        }
        return Math.min(1.0, flatFactor * healthFactor * lowHealth);
    }

    static boolean succeeds(double chance, double roll) {
        return Double.isFinite(chance) && chance > 0.0 && chance <= 1.0
                && Double.isFinite(roll) && roll >= 0.0 && roll < 1.0
                && roll <= chance;
    }

    /**
     * The result is at least the current health: requested 5 against health 12 gives 12.
     */
    static float healthDamage(float requested, float health) {
        return Math.max(requested, health);
    }

    /**
     * Shifts inflicted by the same difference that delivered adds over requested. NaN marks a
     * negative or too large result.
     */
    static float inflictedDamage(float inflicted, float requested,
                                 float delivered) {
        double result = (double) inflicted + delivered - requested;
        return Double.isFinite(result) && result >= 0.0
                && result <= Float.MAX_VALUE ? (float) result : Float.NaN;
    }
}
