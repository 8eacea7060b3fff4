package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.MeleeSwingEchoPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.Test;

/** A swing of its own player that the server shows the client is echoed back to the server (MeleeMissEchoClientMixin). */
class MeleeSwingEchoTest {
    @Test
    void theClientEchoesItsOwnPlayersSwingFromTheServer() {
        var programm = new Programm();
        ClientStart.client();
        var player = programm.beitreten("echoer");

        // A swing the server shows the player itself goes to its client as the animation packet.
        player.swing(InteractionHand.OFF_HAND, true);

        assertEquals(new MeleeSwingEchoPayload(InteractionHand.OFF_HAND), ClientPlayNetworking.sent().getLast());
    }
}
