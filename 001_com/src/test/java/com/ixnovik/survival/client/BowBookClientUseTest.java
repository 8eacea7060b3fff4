package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.network.BowBookStartPayload;

import de.calsator.neofab.Netz;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** A bow use the client predicted (BowBookClientUseMixin) is moved on by the server's bow book start. */
class BowBookClientUseTest {
    @Test
    void theServersStartForThePredictedUseShortensTheClientsDraw() {
        var client = ClientStart.client();
        var player = client.player;
        var bow = new ItemStack(Items.BOW);
        player.setItemInHand(InteractionHand.MAIN_HAND, bow);
        player.getInventory().setItem(9, new ItemStack(Items.ARROW, 16));
        client.gameMode = new MultiPlayerGameMode(GameType.SURVIVAL);
        try {
            // The use is the client's first prediction, so the server answers under sequence 1.
            client.gameMode.useItem(player, InteractionHand.MAIN_HAND);
            var start = new BowBookStartPayload(player.getUUID(), client.level.dimension().identifier(), 1,
                    InteractionHand.MAIN_HAND, player.getInventory().getSelectedSlot(), bow, 72_000, 1);
            Netz.KLIENT.get(BowBookStartPayload.TYPE).handle(start,
                    Netz.kontext(player, player.connection, player.connection.getConnection()));

            assertEquals(71_999, player.getUseItemRemainingTicks());
        } finally {
            player.stopUsingItem();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.getInventory().setItem(9, ItemStack.EMPTY);
            client.gameMode = null;
        }
    }
}
