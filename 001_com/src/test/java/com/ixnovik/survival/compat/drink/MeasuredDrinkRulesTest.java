/*
 * Checks that duration tier 3 yields 234, and that nativeDose accepts 180 but rejects that
 * lengthened 234.
 */
package com.ixnovik.survival.compat.drink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MeasuredDrinkRulesTest {
    @Test
    void eachDurationTierLengthensTheDoseAndOnlyThePlainNativeDoseIsRecognised() {
        assertEquals(234, MeasuredDrinkRules.duration(3));
        assertTrue(MeasuredDrinkRules.nativeDose(180, 0, true, true, true));
        // Only the duration differs from the line above, so the lengthened value alone makes the
        // dose unrecognised.
        assertFalse(MeasuredDrinkRules.nativeDose(234, 0, true, true, true));
    }
}
