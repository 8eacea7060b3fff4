package com.ixnovik.survival.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModAttachments;

import de.calsator.neofab.neoforge.event.entity.living.LivingEvent;

import org.junit.jupiter.api.Test;

class StaminaTest {
    @Test
    void aJumpCostsStamina() {
        var player = new Programm().beitreten("runner");
        float before = player.getData(ModAttachments.SURVIVAL_STATE).stamina();

        Programm.post(new LivingEvent.LivingJumpEvent(player));

        float after = player.getData(ModAttachments.SURVIVAL_STATE).stamina();
        assertTrue(after < before, before + " -> " + after);
    }
}
