package com.ixnovik.survival.respawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.DeathRespawnChoicePayload;
import com.ixnovik.survival.network.DeathRespawnOfferPayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class RespawnChoiceTest {
    @Test
    void aDeathThatLeavesABackpackOffersToRespawnBesideIt() {
        var programm = new Programm();
        var player = programm.beitreten("fallen");
        programm.level.setBlock(player.blockPosition().below(), Blocks.STONE.defaultBlockState(), 3);

        assertTrue(die(player) != null);
    }

    @Test
    void choosingTheBackpackRespawnsThePlayerOnTheRingAroundIt() {
        // Stone ground everywhere below y 64, so the ring around the backpack has safe points.
        var programm = new Programm(server -> new ServerLevel(server, Level.OVERWORLD) {
            @Override
            public BlockState getBlockState(BlockPos pos) {
                BlockState set = super.getBlockState(pos);
                return pos.getY() < 64 && set.isAir() ? Blocks.STONE.defaultBlockState() : set;
            }
        });
        var player = programm.beitreten("returner");
        player.setPos(0.5, 64.0, 0.5);
        var offer = die(player);
        assertEquals(DeathRespawnOfferPayload.Status.READY, offer.status());

        ServerPlayNetworking.receive(player, new DeathRespawnChoicePayload(offer.token(), RespawnChoice.RECOVERY));

        double distance = Math.hypot(player.getX() - 0.5, player.getZ() - 0.5);
        assertTrue(distance > 60.0 && distance < 70.0, "respawned " + distance + " blocks from the backpack");
    }

    /** The player dies with something in the main inventory: a deadly hit, whose die DeathRespawnCaptureMixin wraps
     *  around the death hook NeoFab puts there; returns the offer sent. */
    private static DeathRespawnOfferPayload die(ServerPlayer player) {
        player.getInventory().setItem(20, new ItemStack(Items.IRON_INGOT, 5));
        player.hurtServer(player.level(), player.damageSources().generic(), 20.0F);
        return ServerPlayNetworking.sent().stream().filter(sent -> sent.player() == player)
                .map(sent -> sent.payload()).filter(DeathRespawnOfferPayload.class::isInstance)
                .map(DeathRespawnOfferPayload.class::cast).reduce((first, second) -> second).orElse(null);
    }
}
