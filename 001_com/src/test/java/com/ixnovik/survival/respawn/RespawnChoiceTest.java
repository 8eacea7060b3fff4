package com.ixnovik.survival.respawn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.DeathRespawnOfferPayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class RespawnChoiceTest {
    @Test
    void aDeathThatLeavesABackpackOffersToRespawnBesideIt() {
        var programm = new Programm();
        var player = programm.beitreten("fallen");
        player.getInventory().setItem(20, new ItemStack(Items.IRON_INGOT, 5));
        programm.level.setBlock(player.blockPosition().below(), Blocks.STONE.defaultBlockState(), 3);

        // A deadly hit: its die is wrapped by DeathRespawnCaptureMixin, around the death hook NeoFab puts there.
        player.hurtServer(programm.level, player.damageSources().generic(), 20.0F);

        assertTrue(ServerPlayNetworking.sent().stream().anyMatch(sent -> sent.player() == player
                && sent.payload() instanceof DeathRespawnOfferPayload));
    }
}
