/*
 * Computes a bow damage bonus. basis derives an amount from attack damage and a bonus capped at 2,
 * and append adds half that amount per verified count (1 to 5) to a maximum damage. Invalid input
 * returns 0 or leaves the maximum unchanged.
 */
package com.ixnovik.survival.combat;

public final class UnseenBowRules {
    private UnseenBowRules() {
    }

    public static double basis(int maxHealth, float baseAttackDamage, double attributeBonus) {
        if (maxHealth <= 0 || maxHealth > 2048
                || !Float.isFinite(baseAttackDamage) || baseAttackDamage <= 0.0F
                || !Double.isFinite(attributeBonus) || attributeBonus <= 0.0D) {
            return 0.0D;
        }
        // For example, base 3.0 with bonus 2.5 gives ceil(3.0 * 2.0) = 6, which is then capped at
        // maxHealth.
        double finiteBasis = Math.ceil(baseAttackDamage * Math.min(2.0D, attributeBonus));
        return Double.isFinite(finiteBasis) ? Math.min(maxHealth, finiteBasis) : 0.0D;
    }

    public static float append(float baseDamage, float maximumDamage, double basis, int verified) {
        if (verified < 1 || verified > 5
                || !Float.isFinite(baseDamage) || baseDamage <= 0.0F
                || !Float.isFinite(maximumDamage) || maximumDamage < baseDamage || maximumDamage > 2048.0F
                || !Double.isFinite(basis) || basis <= 0.0D || basis > baseDamage) {
            return maximumDamage;
        }
        // For example, maximum 10, basis 4 and verified 3 give 10 + 4 * 0.5 * 3 = 16. A result
        // above 2048 keeps the original maximum.
        double appendedMaximum = maximumDamage + basis * 0.5D * verified;
        if (!Double.isFinite(appendedMaximum) || appendedMaximum > 2048.0D) {
            return maximumDamage;
        }
        return (float) appendedMaximum;
    }
}
