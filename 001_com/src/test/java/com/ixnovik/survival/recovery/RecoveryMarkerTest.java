/*
 * Follows a recovery marker from server to client. A player dies with iron in slot 20 over a stone
 * floor. After sterbenUndWiederkommen and one tick, the pending backpacks list is empty and a PUT
 * RecoveryMarkerPayload has been sent to the respawned player. The client's marker list holds one
 * mark until the block at the payload's position is destroyed.
 */
package com.ixnovik.survival.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientRecoveryMarkers;
import com.ixnovik.survival.client.ClientStart;
import com.ixnovik.survival.network.RecoveryMarkerPayload;
import com.ixnovik.survival.registry.ModAttachments;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class RecoveryMarkerTest {
    @Test
    void afterRespawnTheDeathBackpackStandsAtTheDeathSiteMarkedOnItsOwnersClientUntilItIsBroken() {
        ClientStart.client();
        // The marker list is cleared first, so the size check below counts only the mark from this
        // death.
        ClientRecoveryMarkers.clear();
        var programm = new Programm();
        var player = programm.beitreten("unlucky");
        player.getInventory().setItem(20, new ItemStack(Items.IRON_INGOT, 5));
        programm.level.setBlock(player.blockPosition().below(), Blocks.STONE.defaultBlockState(), 3);

        var respawned = programm.sterbenUndWiederkommen(player);
        programm.ticks(1);

        assertTrue(respawned.getData(ModAttachments.DEATH_RECOVERY).pendingBackpacks().isEmpty());
        // Matching against respawned with == picks the payload sent to the new player object, not
        // to the one that died.
        var put = ServerPlayNetworking.sent().stream().filter(sent -> sent.player() == respawned
                && sent.payload() instanceof RecoveryMarkerPayload marker
                && marker.operation() == RecoveryMarkerPayload.Operation.PUT).findFirst();
        assertTrue(put.isPresent());
        assertEquals(1, ClientRecoveryMarkers.markers().size());

        // Broken, the backpack leaves the marker service, which takes its mark off the owner's client.
        respawned.gameMode.destroyBlock(((RecoveryMarkerPayload) put.get().payload()).position());
        assertTrue(ClientRecoveryMarkers.markers().isEmpty());
    }
}
