package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.ixnovik.survival.respawn.RespawnScreenState;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;

import org.junit.jupiter.api.Test;

/** The respawn packet's new local player ends the recovery death screen's session (ClientPlayerNetworkEvent.Clone). */
class RespawnCloneTest {
    @Test
    void theRespawnedLocalPlayerCompletesTheRecoveryDeathScreen() {
        var client = ClientStart.client();
        var died = client.player;
        died.connection.handlePlayerCombatKill(new ClientboundPlayerCombatKillPacket(died.getId(), Component.literal("fell")));
        var screen = assertInstanceOf(RecoveryDeathScreen.class, client.screen);

        died.connection.handleRespawn(new ClientboundRespawnPacket());

        assertNotSame(died, client.player);
        assertEquals(RespawnScreenState.Phase.COMPLETED, screen.state().phase());
        client.setScreen(null);
    }
}
