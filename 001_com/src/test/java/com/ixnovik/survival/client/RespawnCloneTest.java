package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.respawn.RespawnScreenState;

import org.junit.jupiter.api.Test;

/** The respawn's new local player ends the recovery death screen's session (ClientPlayerNetworkEvent.Clone). */
class RespawnCloneTest {
    @Test
    void theRespawnedLocalPlayerCompletesTheRecoveryDeathScreen() {
        var client = ClientStart.client();
        var player = new Programm().beitreten("returner");
        player.hurtServer(player.level(), player.damageSources().generic(), 20.0F);
        var died = client.player;
        var screen = assertInstanceOf(RecoveryDeathScreen.class, client.screen);

        // The client asks its server to respawn its player.
        died.respawn();

        assertNotSame(died, client.player);
        assertEquals(RespawnScreenState.Phase.COMPLETED, screen.state().phase());
        client.setScreen(null);
    }
}
