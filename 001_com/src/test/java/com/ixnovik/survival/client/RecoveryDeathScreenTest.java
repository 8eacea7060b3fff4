package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.respawn.RespawnScreenState;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** When the client's player dies on the server, the client shows the recovery death screen, which keeps the server's offer. */
class RecoveryDeathScreenTest {
    @Test
    void theDeathOfTheClientsPlayerOpensTheRecoveryDeathScreenWithTheServersOffer() {
        var client = ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("fallen");
        player.getInventory().setItem(20, new ItemStack(Items.IRON_INGOT, 5));
        programm.level.setBlock(player.blockPosition().below(), Blocks.STONE.defaultBlockState(), 3);

        player.hurtServer(player.level(), player.damageSources().generic(), 20.0F);

        var screen = assertInstanceOf(RecoveryDeathScreen.class, client.screen);
        assertEquals(RespawnScreenState.Phase.OFFERED, screen.state().phase());
        client.setScreen(null);
    }
}
