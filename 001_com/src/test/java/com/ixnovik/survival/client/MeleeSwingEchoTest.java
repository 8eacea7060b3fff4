package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.network.MeleeSwingEchoPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.Test;

/** A swing of its own player that the server shows the client is echoed back to the server (MeleeMissEchoClientMixin). */
class MeleeSwingEchoTest {
    @Test
    void theClientEchoesItsOwnPlayersSwingFromTheServer() {
        var client = ClientStart.client();
        client.level.addEntity(client.player);

        client.player.connection.handleAnimate(new ClientboundAnimatePacket(client.player, 3));

        assertEquals(new MeleeSwingEchoPayload(InteractionHand.OFF_HAND), ClientPlayNetworking.sent().getLast());
    }
}
