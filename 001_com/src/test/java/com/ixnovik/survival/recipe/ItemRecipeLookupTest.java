package com.ixnovik.survival.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.ItemRecipeRequestPayload;
import com.ixnovik.survival.network.ItemRecipeResponsePayload;
import com.ixnovik.survival.network.ItemRecipeResponsePayload.Status;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ItemRecipeLookupTest {
    @Test
    void aSecondRequestRightAfterTheFirstIsThrottled() {
        var programm = new Programm();
        var player = programm.beitreten("impatient");

        ServerPlayNetworking.receive(player, new ItemRecipeRequestPayload(1, new ItemStack(Items.COMPASS), 0));
        ServerPlayNetworking.receive(player, new ItemRecipeRequestPayload(2, new ItemStack(Items.COMPASS), 0));
        programm.ticks(1);

        List<Status> answers = ServerPlayNetworking.sent().stream().filter(sent -> sent.player() == player)
                .map(ServerPlayNetworking.Sent::payload)
                .filter(ItemRecipeResponsePayload.class::isInstance).map(ItemRecipeResponsePayload.class::cast)
                .map(ItemRecipeResponsePayload::status).toList();
        assertEquals(List.of(Status.READY, Status.THROTTLED), answers);
    }
}
