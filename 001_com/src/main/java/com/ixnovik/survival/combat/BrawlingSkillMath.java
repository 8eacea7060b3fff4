/*
 * Plain arithmetic for brawling: a percentage stamina discount indexed by rank, and an additive
 * damage bonus scaled from a rebuilt basis of the hit. A rank outside 0 to 5 throws.
 */
package com.ixnovik.survival.combat;

/** Brawling stamina discount and damage append math. */
public final class BrawlingSkillMath {

    /**
     * Percent discounts with the rank as index. Heavy costs add SECONDARY on top of NORMAL.
     */
    private static final int[] NORMAL = {0, 8, 15, 20, 25, 25};
    private static final int[] SECONDARY = {0, 7, 15, 20, 25, 25};

    private BrawlingSkillMath() {}

    private static void rank(int rank) {
        if (rank < 0 || rank > 5) {
            throw new IllegalArgumentException("brawling rank");
        }
    }

    public static float stamina(float base, int rank, boolean heavy) {
        rank(rank);
        if (!Float.isFinite(base) || base < 0.0F) {
            throw new IllegalArgumentException("cost");
        }
        // Example: base 10 at rank 2 costs 10 × (100 − 15) / 100 = 8.5 for a normal swing and 10 ×
        // (100 − 30) / 100 = 7.0 for a heavy one.
        return (float) (base * (100 - (NORMAL[rank] + (heavy ? SECONDARY[rank]
                : 0))) / 100.0);
    }

    /**
     * Reconstructs the normal melee basis of this hit: the smaller of the
     * scaled reference and the native scaled base, plus only negative item
     * bonus, times a critical factor capped at one, plus only negative magic
     * boost. Invalid input yields zero.
     */
    static double ownNormalBasis(double referenceMc, float scale,
            float nativeScaledBase, float itemBonus, float critMultiplier,
            float magicBoost, float primaryAmount) {
        if (!Double.isFinite(referenceMc) || referenceMc <= 0.0
                || !Float.isFinite(scale) || scale <= 0.0F || scale > 1.0F
                || !Float.isFinite(nativeScaledBase) || nativeScaledBase <= 0.0F
                || !Float.isFinite(itemBonus)
                || !Float.isFinite(critMultiplier) || critMultiplier <= 0.0F
                || !Float.isFinite(magicBoost)
                || !Float.isFinite(primaryAmount) || primaryAmount <= 0.0F) {
            return 0.0;
        }
        // A positive item bonus is dropped, a negative one lowers the base, and the result is
        // floored at 0. For example, min(2, 3) + min(0, −0.5) = 1.5.
        double base = Math.max(0.0, Math.min(referenceMc * scale,
                nativeScaledBase) + Math.min(0.0F, itemBonus));
        // The crit factor can only shrink the basis, and a positive magic boost is ignored.
        double total = base * Math.min(1.0F, critMultiplier)
                + Math.min(0.0F, magicBoost);
        // The basis is bounded by the primary amount of the hit.
        return Math.min(Math.max(0.0, total), primaryAmount);
    }

    /**
     * Adds basis * power ratio * rank / 10 to the damage. Invalid input or a
     * result above 2048 leaves the damage unchanged.
     */
    static float append(float damage, double nativeBasis, int rank,
            double powerRatio) {
        rank(rank);
        if (!Float.isFinite(damage) || damage <= 0.0F
                || !Double.isFinite(nativeBasis) || nativeBasis <= 0.0
                || !Double.isFinite(powerRatio) || powerRatio < 1.0) {
            return damage;
        }
        // Example: damage 6, basis 2, power ratio 1.5 and rank 4 give 6 + 2 × 1.5 × 4 / 10 = 7.2.
        // Rank 0 adds nothing.
        double result = damage + nativeBasis * powerRatio * rank / 10.0;
        return Double.isFinite(result) && result <= 2048.0
                ? (float) result : damage;
    }
}
