/*
 * Pure rate formulas: drain rates scaled by heat, cold and load multipliers, and a stamina
 * regeneration multiplier built from resources and penalties.
 */
package com.ixnovik.survival.engine;

/** Pure survival rate rules. */
public final class SurvivalMath {
    private SurvivalMath() {
    }

    public record DrainRates(float hydration, float fullness) {
    }

    public static DrainRates drains(float hydrationBase, float fullnessBase, float heatLoad,
                                    float coldLoad, float bodyWeight) {
        // Example: heat load 0.5 gives 1.875 times the hydration drain, and cold load 0.4 gives
        // 1.5 times the fullness drain.
        float heat = 1.0F + clamp(heatLoad, 0.0F, 1.0F) * 1.75F;
        float cold = 1.0F + clamp(coldLoad, 0.0F, 1.0F) * 1.25F;
        // Negative weight counts as zero, and a weight of 2 or more reaches the 3 times cap.
        float load = Math.min(3.0F, 1.0F + Math.max(0.0F, bodyWeight));
        return new DrainRates(hydrationBase * heat * load, fullnessBase * cold * load);
    }

    /** Regeneration multiplier from resources and penalties, clamped to 0.05..1. */
    public static float regenerationMultiplier(float hydrationRatio, float fullnessRatio, float injuryPenalty,
                                               float bodyWeight, float altitudePenalty) {
        // The resource factor runs from 0.2 to 1 and follows the scarcer ratio. Example: injury
        // 0.35, weight 6 and no altitude penalty give 1 × 0.65 × 0.8 = 0.52.
        float resources = 0.2F + 0.8F * Math.min(clamp(hydrationRatio, 0.0F, 1.0F), clamp(fullnessRatio, 0.0F, 1.0F));
        float injury = 1.0F - clamp(injuryPenalty, 0.0F, 0.8F);
        float weight = 1.0F - clamp(bodyWeight / 30.0F, 0.0F, 0.65F);
        float altitude = 1.0F - clamp(altitudePenalty, 0.0F, 0.75F);
        return clamp(resources * injury * weight * altitude, 0.05F, 1.0F);
    }

    /**
     * NaN passes through unchanged, since Math.min and Math.max both return NaN for it.
     */
    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }
}
