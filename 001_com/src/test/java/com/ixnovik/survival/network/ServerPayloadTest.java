/*
 * Checks that a ChallengeActionPayload given to ServerPlayNetworking.receive is accepted, and that
 * after one programm.ticks step the named challenge is the player's tracked id in ChallengeService
 * data.
 */
package com.ixnovik.survival.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.challenge.ChallengeAction;
import com.ixnovik.survival.challenge.ChallengeService;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.junit.jupiter.api.Test;

/** A serverbound payload as a client sends it reaches the handler b7_survival registered with NeoFab. */
class ServerPayloadTest {
    @Test
    void aChallengeTheClientAsksToTrackIsTracked() {
        var programm = new Programm();
        var player = programm.beitreten("packer");

        // The assertion requires receive to report true for this payload before any tick has run.
        assertTrue(ServerPlayNetworking.receive(player, new ChallengeActionPayload("crafting_table", ChallengeAction.TRACK)));
        programm.ticks(1);

        assertEquals("crafting_table", ChallengeService.data(player).trackedId());
    }
}
