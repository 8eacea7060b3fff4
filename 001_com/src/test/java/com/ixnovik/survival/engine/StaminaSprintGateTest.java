/*
 * Checks that sprinting is blocked once stamina runs out and stays blocked until stamina is back
 * to a tenth of its maximum.
 */
package com.ixnovik.survival.engine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StaminaSprintGateTest {
    @Test
    void anEmptyStaminaBarStopsSprintingUntilTenPercentIsBack() {
        assertTrue(StaminaSprintGate.exhausted(false, 0.0F, 150.0F));
        // Of a 150 maximum, 14 stays below the 15 threshold while already exhausted, and 15
        // releases the gate.
        assertTrue(StaminaSprintGate.exhausted(true, 14.0F, 150.0F));
        assertFalse(StaminaSprintGate.exhausted(true, 15.0F, 150.0F));
    }
}
