package com.ixnovik.survival.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.challenge.ChallengeAction;
import com.ixnovik.survival.challenge.ChallengeService;
import com.ixnovik.survival.inventory.BulkInventoryAction;
import com.ixnovik.survival.menu.DTCCharacterMenu;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Serverbound payloads as a client sends them reach the handlers b7_survival registered with NeoFab. */
class ServerPayloadTest {
    @Test
    void theCharacterMenuSortsTheInventoryAChallengeIsTrackedAndARecipeLookupIsAnswered() {
        var programm = new Programm();
        var player = programm.beitreten("packer");
        player.getInventory().setItem(30, new ItemStack(Items.IRON_INGOT));

        assertTrue(ServerPlayNetworking.receive(player, new OpenCharacterPayload()));
        programm.ticks(1);
        var menu = assertInstanceOf(DTCCharacterMenu.class, player.containerMenu);
        ServerPlayNetworking.receive(player, new InventoryBulkActionPayload(menu.containerId, BulkInventoryAction.SORT_PLAYER));
        ServerPlayNetworking.receive(player, new ChallengeActionPayload("crafting_table", ChallengeAction.TRACK));
        ServerPlayNetworking.receive(player, new ItemRecipeRequestPayload(42, new ItemStack(Items.IRON_INGOT), 0));
        programm.ticks(1);

        // Sorting moves the ingot to the first main-row slot.
        assertEquals(Items.IRON_INGOT, player.getInventory().getItem(9).getItem());
        assertTrue(player.getInventory().getItem(30).isEmpty());
        assertEquals("crafting_table", ChallengeService.data(player).trackedId());
        var answer = ServerPlayNetworking.sent().stream().map(ServerPlayNetworking.Sent::payload)
                .filter(ItemRecipeResponsePayload.class::isInstance).map(ItemRecipeResponsePayload.class::cast)
                .reduce((first, last) -> last).orElseThrow();
        assertEquals(42, answer.requestId());
        assertEquals(ItemRecipeResponsePayload.Status.READY, answer.status());
    }
}
