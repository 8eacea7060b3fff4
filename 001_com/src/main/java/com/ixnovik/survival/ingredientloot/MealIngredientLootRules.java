/*
 * Decides which furniture loot tables and ingredient items qualify for boosting, and scales a
 * weight by a rank-dependent factor.
 */
package com.ixnovik.survival.ingredientloot;

import java.util.Set;

/** Supported furniture loot tables, boosted ingredients and the cooking-skill weight factors. */
final class MealIngredientLootRules {

    private static final Set<String> TABLES = Set.of(
            "food", "food_one", "food_two", "kitchen", "kitchen_two");
    private static final Set<String> INGREDIENTS = Set.of(
            "minecraft:potato", "minecraft:carrot", "minecraft:beetroot",
            "minecraft:egg", "minecraft:brown_egg", "minecraft:blue_egg");
    private static final String TABLE_PREFIX = "b7_loot:furniture/";

    private MealIngredientLootRules() {}

    static boolean supported(String tableId, String itemId) {
        if (tableId == null || itemId == null || !INGREDIENTS.contains(itemId) || !tableId.startsWith(TABLE_PREFIX)) return false;
        String name = tableId.substring(TABLE_PREFIX.length());
        if (TABLES.contains(name)) return true;
        // Besides the bare names, tier suffixes 1 to 6 qualify: food_tier_3 under the prefix
        // passes, food_tier_7 does not.
        for (String table : TABLES) for (int tier = 1; tier <= 6; tier++) if (name.equals(table + "_tier_" + tier)) return true;
        return false;
    }

    static int apply(int weight, int rank) {
        if (weight <= 0) return weight;
        int factor = switch (rank) {
            case 1 -> 3;
            case 2 -> 7;
            case 3 -> 11;
            default -> 1;
        };
        // The product is computed in long so overflow can be detected. Rank 2 turns 5 into 35, a
        // product past Integer.MAX_VALUE leaves the weight unchanged, and ranks outside 1 to 3 use
        // factor 1.
        long result = (long) weight * factor;
        return result > Integer.MAX_VALUE ? weight : (int) result;
    }
}
