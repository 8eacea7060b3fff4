/*
 * Follows one death from server to client and back: the test sets up the dying player, reads the
 * screen the client opened, ticks the client, presses the bed button and checks both the payload
 * sent and the server's player.
 */
package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.DeathRespawnChoicePayload;
import com.ixnovik.survival.respawn.RespawnChoice;
import com.ixnovik.survival.respawn.RespawnScreenState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * When the client's player dies on the server, the client shows the recovery death screen, which keeps the server's
 * offer; once the client's ticks have woken its choices, a press on the bed sends that choice, and the server respawns
 * the player.
 */
class RecoveryDeathScreenTest {
    @Test
    void theDeathOfTheClientsPlayerOpensTheRecoveryDeathScreenWithTheServersOfferToChooseAfterItsTicks() {
        var client = ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("fallen");
        player.getInventory().setItem(20, new ItemStack(Items.IRON_INGOT, 5));
        programm.level.setBlock(player.blockPosition().below(), Blocks.STONE.defaultBlockState(), 3);

        // 20 points of generic damage equal the default maximum health, so this single hit kills
        // the unarmored player.
        player.hurtServer(player.level(), player.damageSources().generic(), 20.0F);

        var screen = assertInstanceOf(RecoveryDeathScreen.class, client.screen);
        assertEquals(RespawnScreenState.Phase.OFFERED, screen.state().phase());
        // Exactly READY_DELAY client ticks pass before the press, so the choices have woken by
        // then.
        for (int tick = 0; tick < RespawnScreenState.READY_DELAY; tick++) client.tick();
        // The bed button is found by a translation key ending in .bed, and the cast assumes every
        // button's message is translatable.
        screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> ((TranslatableContents) button.getMessage().getContents()).getKey().endsWith(".bed"))
                .findFirst().orElseThrow().onPress();

        assertEquals(RespawnChoice.BED, ((DeathRespawnChoicePayload) ClientPlayNetworking.sent().getLast()).choice());
        // Respawning gives the connection a new server player, so the inequality with the dead one
        // shows the choice took effect.
        assertNotSame(player, player.connection.player, "the server respawned the player on the client's choice");
        client.setScreen(null);
    }
}
