/*
 * Checks CropPracticeRules' pure decisions with literal block ids: which harvests yield a produce
 * id, which loot table id a harvest maps to, and what extra returns for a rank.
 */
package com.ixnovik.survival.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CropPracticeRulesTest {
    @Test
    void onlyRipeCropsAndStemGrownFruitEarnProduceAndTheTrialAddsOneFromRankTwo() {
        assertNull(CropPracticeRules.produce("minecraft:carrots", 6, false, false));
        assertNull(CropPracticeRules.produce("minecraft:melon", -1, false, false, false));
        // The same melon call gives melon_slice when its last flag is true and null when it is
        // false.
        assertEquals("minecraft:melon_slice", CropPracticeRules.produce("minecraft:melon", -1, false, false, true));
        assertEquals("minecraft:blocks/melon", CropPracticeRules.table("minecraft:melon", false, true));
        assertNull(CropPracticeRules.produce("minecraft:cave_vines", -1, false, true));
        // With the flag true the sweet berry bush maps to its harvest table, while wheat maps to
        // none.
        assertEquals("minecraft:harvest/sweet_berry_bush", CropPracticeRules.table("minecraft:sweet_berry_bush", true));
        assertNull(CropPracticeRules.table("minecraft:wheat", true));
        // extra returns 7 for (3, 3, true) and 3 for (3, 1, true); only the second argument
        // differs between the two calls.
        assertEquals(7, CropPracticeRules.extra(3, 3, true));
        assertEquals(3, CropPracticeRules.extra(3, 1, true));
    }
}
