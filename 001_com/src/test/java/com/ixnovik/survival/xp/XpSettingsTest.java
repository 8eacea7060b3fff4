/*
 * Feeds a query Request to the server-side handler for a joined player and checks that the handler
 * answers that same player with a State whose percent matches XpWorldSettings for the player's
 * server.
 */
package com.ixnovik.survival.xp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.junit.jupiter.api.Test;

class XpSettingsTest {
    @Test
    void aSettingsRequestIsAnsweredWithTheWorldsXpState() {
        var player = new Programm().beitreten("host");

        assertTrue(ServerPlayNetworking.receive(player, new XpSettingsNetwork.Request(XpSettingsNetwork.Request.QUERY)));

        // getLast relies on the reply being the most recent send.
        var sent = ServerPlayNetworking.sent().getLast();
        var state = (XpSettingsNetwork.State) sent.payload();
        assertEquals(player, sent.player());
        assertEquals(XpWorldSettings.percent(player.level().getServer()), state.percent());
    }
}
