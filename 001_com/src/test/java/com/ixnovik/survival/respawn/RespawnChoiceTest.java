/*
 * Tests the death respawn offer and the choice that answers it. The die helper puts iron in slot
 * 20, deals 20 generic damage, and returns the last DeathRespawnOfferPayload sent to that player,
 * or null. One test checks that an offer exists. Another sends a RECOVERY choice with the offer's
 * token and measures where the connection's new player lands. The third checks hydration and
 * fullness after sterbenUndWiederkommen.
 */
package com.ixnovik.survival.respawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.network.DeathRespawnChoicePayload;
import com.ixnovik.survival.network.DeathRespawnOfferPayload;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.List;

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
                // Only air below y 64 turns into stone, so any block the test sets is still
                // returned as it is.
                return pos.getY() < 64 && set.isAir() ? Blocks.STONE.defaultBlockState() : set;
            }
        });
        var player = programm.beitreten("returner");
        // The player dies at x 0.5, z 0.5, the point the distance is measured from later.
        player.setPos(0.5, 64.0, 0.5);
        var offer = die(player);
        assertEquals(DeathRespawnOfferPayload.Status.READY, offer.status());

        // The offer's token ties this choice to the offer just received.
        ServerPlayNetworking.receive(player, new DeathRespawnChoicePayload(offer.token(), RespawnChoice.RECOVERY));

        // The respawn's new player object is the connection's player.
        var respawned = player.connection.player;
        // Only the horizontal distance counts, and y is left out. For example, a respawn at x
        // 64.5, z 0.5 gives 64, inside the band of 60 to 70.
        double distance = Math.hypot(respawned.getX() - 0.5, respawned.getZ() - 0.5);
        assertTrue(distance > 60.0 && distance < 70.0, "respawned " + distance + " blocks from the backpack");
    }

    @Test
    void aRespawnAfterADeathRaisesLowHydrationAndFullnessToHalf() {
        var programm = new Programm();
        var player = programm.beitreten("thirsty");
        // The state is built with low hydration and fullness; after the respawn, both are expected
        // to read 50.
        player.setData(ModAttachments.SURVIVAL_STATE.get(), new SurvivalState(SurvivalState.CURRENT_SCHEMA, 10.0F, 100.0F, 37.0F,
                20.0F, 0.0F, 100.0F, 100.0F, 10.0F, 100.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0, List.of()));

        var state = programm.sterbenUndWiederkommen(player).getData(ModAttachments.SURVIVAL_STATE.get());

        assertEquals(50.0F, state.hydration());
        assertEquals(50.0F, state.fullness());
    }

    /** The player dies with something in the main inventory: a deadly hit, whose die DeathRespawnCaptureMixin wraps
     *  around the death hook NeoFab puts there; returns the offer sent. */
    private static DeathRespawnOfferPayload die(ServerPlayer player) {
        player.getInventory().setItem(20, new ItemStack(Items.IRON_INGOT, 5));
        // 20 damage equals a player's default maximum health of 20, so the hit is deadly.
        player.hurtServer(player.level(), player.damageSources().generic(), 20.0F);
        // reduce keeps the last offer, so an offer from a later death wins; orElse(null) lets the
        // first test check that an offer was sent at all.
        return ServerPlayNetworking.sent().stream().filter(sent -> sent.player() == player)
                .map(sent -> sent.payload()).filter(DeathRespawnOfferPayload.class::isInstance)
                .map(DeathRespawnOfferPayload.class::cast).reduce((first, second) -> second).orElse(null);
    }
}
