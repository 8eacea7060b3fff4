/*
 * Rules for the magazine weight boost: which loot tags qualify, how a rank turns into a
 * multiplier, and how a weight is scaled by it.
 */
package com.ixnovik.survival.vehicleloot;

public final class VehicleMagazineLootRules {
    private VehicleMagazineLootRules() {}

    public static boolean supportedTag(String tag) {
        return "b7_loot:loot/publications/magazines/all".equals(tag)
                || "b7_loot:loot/publications/magazines/workshop".equals(tag);
    }

    public static int multiplier(int rank, int knowledge) {
        // Ranks 1 to 5 give the odd multipliers 3, 5, 7, 9 or 11.
        return rank >= 1 && rank <= 5
                && knowledge >= 0
                && knowledge < 100
                ? 1 + 2 * rank : 1;
    }

    public static int weighted(int baseWeight, int multiplier) {
        if (baseWeight <= 0 || multiplier < 1 || multiplier > 11 || (multiplier & 1) == 0) {
            return baseWeight;
        }
        // The product is computed in long so that overflow can be detected. For example, weight 10
        // at rank 2 becomes 50.
        long product = (long) baseWeight * multiplier;
        return product > Integer.MAX_VALUE ? baseWeight : (int) product;
    }
}
