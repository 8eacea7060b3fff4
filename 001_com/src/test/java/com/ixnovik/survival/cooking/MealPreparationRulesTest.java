package com.ixnovik.survival.cooking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MealPreparationRulesTest {
    @Test
    void rawBeefCooksToSteakAndEachRankTakesAQuarterOffTheCampfireTime() {
        var beef = MealPreparationRules.food("minecraft:beef");

        assertEquals("minecraft:cooked_beef", beef.output());
        assertEquals("minecraft:cooked_beef_from_campfire_cooking", beef.recipe());
        assertNull(MealPreparationRules.food("minecraft:bread"));
        assertEquals(300, MealPreparationRules.ticks(600, 2));
    }
}
