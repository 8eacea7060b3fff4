/*
 * Adds a bounded team bonus to a positive damage baseline, leaving the baseline unchanged whenever
 * any input is out of range.
 */
package com.ixnovik.survival.combat;

/** Team melee bonus: adds 20% of the smaller of baseline and scaled basis. */
final class TeamMeleeRules {
    private TeamMeleeRules() {
    }

    static float append(float baseline, double ownNormalBasis, int activations) {
        // A power ratio of 1.0 leaves the basis as given.
        return append(baseline, ownNormalBasis, activations, 1.0);
    }

    /** The power ratio scales the basis; results that are not finite or exceed 2048 keep the baseline. */
    static float append(float baseline, double ownNormalBasis, int activations, double ownSkillPowerRatio) {
        if (!Double.isFinite(ownSkillPowerRatio) || ownSkillPowerRatio <= 0.0) return baseline;
        // The ratio is applied before the basis is validated, so a huge ratio that makes the basis
        // infinite keeps the baseline.
        ownNormalBasis *= ownSkillPowerRatio;
        if (activations < 2 || activations > 5 || !Float.isFinite(baseline) || baseline <= 0.0f
            || !Double.isFinite(ownNormalBasis) || ownNormalBasis <= 0.0) return baseline;
        // For example, baseline 10, basis 6 and ratio 1.5 give a basis of 9, so 10 + 9 × 0.2 =
        // 11.8. activations only gates this between 2 and 5.
        double next = baseline + Math.min(baseline, ownNormalBasis) * 0.2;
        return Double.isFinite(next) && next <= 2048.0 ? (float) next : baseline;
    }
}
