/*
 * Checks which loot tables and items the meal ingredient boost applies to, and how it scales a
 * count by rank.
 */
package com.ixnovik.survival.ingredientloot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MealIngredientLootRulesTest {
    @Test
    void kitchenTablesUpToTierSixBoostIngredientsBySevenAtRankTwo() {
        // A kitchen table at tier 6 qualifies, while a food table at tier 7 and a food table with
        // no tier do not.
        assertTrue(MealIngredientLootRules.supported("b7_loot:furniture/kitchen_two_tier_6", "minecraft:blue_egg"));
        assertFalse(MealIngredientLootRules.supported("b7_loot:furniture/food_tier_7", "minecraft:potato"));
        assertFalse(MealIngredientLootRules.supported("b7_loot:furniture/food", "minecraft:bread"));
        // A count of 5 becomes 35 at rank 2 and stays 5 at rank 4, and half the int range at rank
        // 3 comes back unchanged.
        assertEquals(35, MealIngredientLootRules.apply(5, 2));
        assertEquals(5, MealIngredientLootRules.apply(5, 4));
        assertEquals(Integer.MAX_VALUE / 2, MealIngredientLootRules.apply(Integer.MAX_VALUE / 2, 3));
    }
}
