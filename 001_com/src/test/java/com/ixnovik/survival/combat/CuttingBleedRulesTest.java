/*
 * Pins CuttingBleedRules with four literal cases: stacks returns 4 for both (3, 2, true) and (4,
 * 2, false), and spearStacks returns 1 for (1, 4, false) and 0 for (0, 4, true).
 */
package com.ixnovik.survival.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CuttingBleedRulesTest {
    @Test
    void cutsStackBleedUpToTwoAboveTheRankWhileASpearAddsAtMostOne() {
        assertEquals(4, CuttingBleedRules.stacks(3, 2, true));
        assertEquals(4, CuttingBleedRules.stacks(4, 2, false));
        assertEquals(1, CuttingBleedRules.spearStacks(1, 4, false));
        assertEquals(0, CuttingBleedRules.spearStacks(0, 4, true));
    }
}
