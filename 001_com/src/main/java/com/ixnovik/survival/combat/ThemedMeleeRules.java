/*
 * Sums situational contribution weights, then adds basis × ratio × contributions to the baseline.
 * Inputs outside the allowed ranges, or results over 2048, leave the baseline unchanged.
 */
package com.ixnovik.survival.combat;

/** Themed melee contribution sum, power-ratio gate and capped linear append. */
final class ThemedMeleeRules {
    private ThemedMeleeRules() {
    }

    static double contribution(boolean linkedMonster, boolean seenByBacking, boolean frontLine,
                               boolean universalUnlocked, boolean universalActive, boolean formerCross,
                               boolean inCross, boolean fullShield, boolean fullShieldActive,
                               boolean anotherOperatorNearby) {
        // The universal term is the only one that counts without a linked monster.
        double total = universalActive && anotherOperatorNearby ? 0.1 : 0.0;
        if (!linkedMonster) return total;
        if (universalUnlocked && inCross) total += 0.1;
        // When every flag is true, the total is 0.1 + 0.1 + 0.1 + 0.5 + 2.0 = 2.8, the most
        // contribution can return.
        if (seenByBacking && frontLine) {
            if (formerCross) total += 0.1;
            if (fullShield) total += 0.5;
            if (universalUnlocked && fullShieldActive) total += 2.0;
        }
        return total;
    }

    static double powerRatio(double own) {
        // A ratio below 1, or one that is NaN or infinite, becomes 0, which append treats as
        // disabled.
        return Double.isFinite(own) && own >= 1.0 ? own : 0.0;
    }

    static float append(float baseline, double basis, double contributions) {
        return append(baseline, basis, contributions, 1.0);
    }

    static float append(float baseline, double basis, double contributions, double ownSkillPowerRatio) {
        if (!Float.isFinite(baseline) || baseline <= 0.0f || !Double.isFinite(basis) || basis <= 0.0
            || !Double.isFinite(contributions) || contributions < 0.0 || contributions > 2.800000000000001
            || powerRatio(ownSkillPowerRatio) == 0.0) return baseline;
        // For example, baseline 10, basis 4, ratio 1 and contributions 0.6 give 12.4.
        double result = baseline + basis * ownSkillPowerRatio * contributions;
        return Double.isFinite(result) && result <= 2048.0 ? (float) result : baseline;
    }
}
