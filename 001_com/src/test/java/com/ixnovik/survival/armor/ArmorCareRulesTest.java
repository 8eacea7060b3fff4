package com.ixnovik.survival.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ArmorCareRulesTest {
    @Test
    void eachRankTakesFifteenPercentOffTheWearRoundingTheRestByChance() {
        // 7 wear at rank 2 is 4.9: rolls below 90 round up to 5, the others down to 4.
        assertEquals(5.0F, ArmorCareRules.adjustedWear(7.0F, 2, () -> 89));
        assertEquals(4.0F, ArmorCareRules.adjustedWear(7.0F, 2, () -> 90));
    }
}
