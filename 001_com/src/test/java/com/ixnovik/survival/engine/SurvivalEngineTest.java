package com.ixnovik.survival.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.registry.ModAttachments;

import org.junit.jupiter.api.Test;

class SurvivalEngineTest {
    @Test
    void serverTicksDrainThePlayersHydration() {
        var programm = new com.ixnovik.survival.Programm();
        var player = programm.beitreten("survivor");
        float before = player.getData(ModAttachments.SURVIVAL_STATE).hydration();

        programm.ticks(200);

        float after = player.getData(ModAttachments.SURVIVAL_STATE).hydration();
        assertTrue(after < before, before + " -> " + after);
    }
}
