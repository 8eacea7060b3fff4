/*
 * Checks that appending a dose to a healing reserve merges the amounts and rates, and that one
 * second of draining pays out the merged rate and leaves the rest in the pool.
 */
package com.ixnovik.survival.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HealingReserveRulesTest {
    @Test
    void aNewDoseDrainsOverBothDurationsAndEachSecondPaysOutTheRate() {
        // 4 at rate 1 (4 s) and 2 at rate 0.5 (4 s): 6 over 8 s.
        HealingReserveRules.Pool pool = HealingReserveRules.append(4.0F, 1.0F, 2.0F, 0.5F);
        HealingReserveRules.Pulse pulse = HealingReserveRules.second(pool.reserve(), pool.perSecond());

        // The 6 spread over 8 s gives 0.75 per second, and one second pays that out and leaves 6 -
        // 0.75 = 5.25.
        assertEquals(new HealingReserveRules.Pool(6.0F, 0.75F), pool);
        assertEquals(0.75F, pulse.maximumHeal());
        assertEquals(5.25F, pulse.remaining().reserve());
    }
}
