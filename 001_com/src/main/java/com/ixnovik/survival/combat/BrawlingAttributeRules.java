/*
 * Brawling counterpart of the attribute melee rules, limited to fists and the three knuckle
 * references. Resilience serves as the attribute rank and uses the shared 1..10 table and
 * `nativeChance`. A Brawling rank of 5 adds its own direct head-loss source. Heavy hits scale the
 * headshot surplus by the reference's power entity multiplier.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

/** Immutable Brawling melee attribute coefficients. */
final class BrawlingAttributeRules {
    /**
     * Direct head-loss base granted only at Brawling rank 5.
     */
    private static final double BRAWLER_HEAD_SOURCE = 0.2;
    private static final double MAX_TOTAL = 2048.0;

    private BrawlingAttributeRules() {}

    static boolean eligible(MeleeReference reference) {
        return reference == MeleeReferences.FISTS
                || reference == MeleeReferences.KNUCKLE_WRAPS
                || reference == MeleeReferences.IRON_KNUCKLES
                || reference == MeleeReferences.STEEL_KNUCKLES;
    }

    static boolean admits(MeleeReference reference, int resilience) {
        return eligible(reference)
                && resilience >= AttributeMeleeRules.FIRST_EFFECT_RANK
                && resilience <= AttributeMeleeRules.MAX_RANK;
    }

    /**
     * Both ranks are validated up front. A Brawling rank outside 0..5 throws, and calling
     * `dismemberSource` throws for a resilience outside 1..10, even for ineligible references.
     * Brawling 5 qualifies on its own. Lower ranks need resilience 2 or more.
     */
    static boolean headLossEligible(MeleeReference reference, int brawler,
            int resilience) {
        if (brawler < 0 || brawler > 5) {
            throw new IllegalArgumentException("brawling rank outside 0..5");
        }
        AttributeMeleeRules.dismemberSource(resilience);
        return eligible(reference)
                && (brawler == 5
                || admits(reference, resilience));
    }

    static double headshotFraction(int rank) {
        return AttributeMeleeRules.headshotFraction(rank);
    }

    static float appendHeadshot(float damage, double surplus,
            MeleeReference reference, int rank) {
        return appendHeadshot(damage, surplus, reference, rank, false);
    }

    static float appendHeadshot(float damage, double surplus,
            MeleeReference reference, int rank, boolean heavy) {
        double fraction = headshotFraction(rank);
        if (!eligible(reference) || fraction == 0.0 || !Float.isFinite(damage)
                || damage <= 0.0F || !Double.isFinite(surplus) || surplus <= 0.0) {
            return damage;
        }
        // Only heavy hits multiply the surplus by the reference's power entity multiplier. Normal
        // hits use 1.
        double power = heavy ? reference.powerEntityMultiplier() : 1.0;
        double total = damage + surplus * power * fraction;
        return Double.isFinite(total) && total <= MAX_TOTAL ? (float) total : damage;
    }

    static double headLossChance(MeleeReference reference, int brawler,
            int resilience, double health, double max, double multiplier,
            double headshot) {
        if (brawler < 0 || brawler > 5) {
            throw new IllegalArgumentException("brawling rank outside 0..5");
        }
        // Computed before the eligibility check so that an out-of-range resilience still throws.
        double source = AttributeMeleeRules.dismemberSource(resilience);
        if (!eligible(reference)) return 0.0;
        // Example with Brawling 5, resilience 3 (source 0.10), health 10, max 20, multiplier 40
        // and headshot 1. The direct chance is 0.2·0.25 = 0.05. The delta is 0.3·0.25 − 0.05 =
        // 0.025. The total is 0.075.
        double base = brawler == 5
                ? BRAWLER_HEAD_SOURCE : 0.0;
        double direct = AttributeMeleeRules.nativeChance(base, health, max,
                multiplier, headshot);
        // Needed because `nativeChance` with base 0 still returns the 0.3 floor at full health.
        // Without this line, ranks below 5 would get a direct chance.
        if (brawler != 5) direct = 0.0;
        if (source == 0.0) return direct;
        double delta = AttributeMeleeRules.nativeChance(base + source, health, max,
                multiplier, headshot) - AttributeMeleeRules.nativeChance(
                        base, health, max, multiplier, headshot);
        double total = direct + (Double.isFinite(delta) && delta > 0.0 ? delta : 0.0);
        return Double.isFinite(total) && total > 0.0 ? Math.min(1.0, total) : 0.0;
    }
}
