package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;

import org.junit.jupiter.api.Test;

/** When the server tells the client its player died, the client shows the recovery death screen. */
class RecoveryDeathScreenTest {
    @Test
    void theDeathOfTheClientsPlayerOpensTheRecoveryDeathScreen() {
        var client = ClientStart.client();

        client.player.connection.handlePlayerCombatKill(
                new ClientboundPlayerCombatKillPacket(client.player.getId(), Component.literal("fell")));

        assertInstanceOf(RecoveryDeathScreen.class, client.screen);
        client.setScreen(null);
    }
}
