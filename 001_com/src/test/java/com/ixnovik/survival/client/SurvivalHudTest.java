package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The survival HUD's figures for given vitals: gauges, pending healing and the sprint lock. */
class SurvivalHudTest {
    @Test
    void figuresForGivenVitals() {
        // 12 of 48 water is a quarter: 6 of the gauge's 22 pixels.
        assertEquals(25, DtcSurvivalHud.percent(12F, 48F));
        assertEquals(6, DtcSurvivalHud.gaugePixels(22, 25));
        // 15 of 20 health with 10 in reserve: 5 are pending, drawn on the 28 pixels the 112-pixel bar has left.
        float pending = DtcSurvivalHud.pendingHealing(15F, 10F, 20F);
        assertEquals(5F, pending);
        assertEquals(28, DtcSurvivalHud.pendingPixels(112, 84, 0.75F, pending, 20F));
        // Six food points lock sprinting, unless the player may fly.
        assertTrue(DtcSurvivalHud.sprintLocked(6, false));
        assertFalse(DtcSurvivalHud.sprintLocked(6, true));
    }
}
