package com.ixnovik.survival.tracking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.TrailReadingPayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.junit.jupiter.api.Test;

class TrailReadingTest {
    @Test
    void theFirstPlayerTickOpensAReadingSessionWithAnEmptyRadar() {
        var programm = new Programm();
        var player = programm.beitreten("tracker");

        programm.ticks(1);

        assertTrue(ServerPlayNetworking.sent().stream().anyMatch(sent -> sent.player() == player
                && sent.payload() instanceof TrailReadingPayload trail && trail.reset()
                && trail.owner().equals(player.getUUID())));
    }
}
