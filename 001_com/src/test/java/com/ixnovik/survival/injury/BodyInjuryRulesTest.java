/*
 * Walks a body injury state from none through a missed contact, a hit and a treatment, checking
 * the critical window, the risk, the injury flag and the work countdown.
 */
package com.ixnovik.survival.injury;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.data.BodyInjuryState;

import org.junit.jupiter.api.Test;

class BodyInjuryRulesTest {
    @Test
    void aMissedContactOpensACriticalWindowAndAHitInjuresUntilTreatedAway() {
        // A roll of 0.99 misses and opens the window, and the next roll of 0.0, made inside that
        // window, lands the injury.
        BodyInjuryState missed = BodyInjuryRules.contact(BodyInjuryState.NONE, 0.99D);
        BodyInjuryState hit = BodyInjuryRules.contact(missed, 0.0D);
        BodyInjuryState treated = BodyInjuryRules.treat(hit, 3);

        // Only an open window carries risk: 310 permille of the full factor.
        assertEquals(0.0D, BodyInjuryRules.risk(BodyInjuryState.NONE));
        assertEquals(300, missed.criticalWindowTicks());
        assertEquals(0.31D * 0.27358490566037735D, BodyInjuryRules.risk(missed), 1e-12);
        assertTrue(hit.injured());
        // After treatment at 3, a single tick with the flag set takes 6 work ticks off the hit's
        // count.
        assertEquals(hit.workTicks() - 6, BodyInjuryRules.tick(treated, true).workTicks());
    }
}
