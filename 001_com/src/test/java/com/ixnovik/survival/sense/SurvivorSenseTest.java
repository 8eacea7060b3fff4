/*
 * Covers the survivor sense from both ends. The server test puts marked iron ingots in a furnace
 * six blocks away, on the ground two blocks away and on the ground thirty blocks away, then sends
 * two sense requests one tick apart; it expects a single answer that lists the two near finds,
 * nearest first. The client test presses the sense key twice with COOLDOWN_TICKS ticks between and
 * expects two requests. Both count payloads in the networking sent logs against a baseline taken
 * first, so anything logged earlier is ignored.
 */
package com.ixnovik.survival.sense;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientStart;
import com.ixnovik.survival.client.SurvivorSenseMath;
import com.ixnovik.survival.network.SurvivorSensePayload;
import com.ixnovik.survival.network.SurvivorSenseResultPayload;

import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** A player asks for the survivor sense; marked finds in a container and on the ground come back nearest first. */
class SurvivorSenseTest {
    /**
     * Sets FIND_MARKER to true in the stack's custom data. A null name leaves the stack without a
     * custom name, which shows as Optional.empty() in the expected hit.
     */
    private static ItemStack marked(String name) {
        var stack = new ItemStack(Items.IRON_INGOT);
        var tag = new CompoundTag();
        tag.putBoolean(SurvivorSenseService.FIND_MARKER, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        if (name != null) stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /**
     * Keeps only SurvivorSenseResultPayload entries from the server's sent log, in send order, and
     * turns each into its list of hits.
     */
    private static List<List<SurvivorSenseResultPayload.Hit>> answers() {
        return ServerPlayNetworking.sent().stream().map(ServerPlayNetworking.Sent::payload)
                .filter(SurvivorSenseResultPayload.class::isInstance)
                .map(payload -> ((SurvivorSenseResultPayload) payload).hits()).toList();
    }

    @Test
    void theSenseFindsMarkedItemsInAContainerAndOnTheGroundOnceACooldown() {
        var programm = new Programm();
        var player = programm.beitreten("seeker");
        // The player stands at x 0.5, so the dropped ingot at 2.5 is 2 blocks away, the furnace
        // centre at 6.5 is 6 blocks away and the far ingot at 30.5 is 30 blocks away.
        player.setPos(0.5, 64, 0.5);
        var pos = new BlockPos(6, 64, 0);
        programm.level.setBlock(pos, Blocks.FURNACE.defaultBlockState(), 3);
        var furnace = (FurnaceBlockEntity) programm.level.getBlockEntity(pos);
        // The nugget is unmarked and must not appear. The marked, named ingot in slot 1 is the
        // container find.
        furnace.setItem(0, new ItemStack(Items.IRON_NUGGET));
        furnace.setItem(1, marked("stash"));
        var dropped = new ItemEntity(programm.level, 2.5, 64, 0.5, marked(null));
        programm.level.addFreshEntity(dropped);
        // This third marked ingot is absent from the expected list, so it lies outside the sense's
        // reach.
        programm.level.addFreshEntity(new ItemEntity(programm.level, 30.5, 64, 0.5, marked(null)));
        int before = answers().size();

        // The second request arrives one tick after the first. The expected count of before + 1
        // means it gets no answer while the cooldown runs.
        ServerPlayNetworking.receive(player, new SurvivorSensePayload());
        programm.ticks(1);
        ServerPlayNetworking.receive(player, new SurvivorSensePayload());
        programm.ticks(1);

        var answers = answers();
        assertEquals(before + 1, answers.size());
        // The hits are ordered by distance, 2 before 6. The ground hit carries the entity's id and
        // y 64.25. The container hit sits at the furnace block's centre with the flag true and the
        // stack's custom name.
        assertEquals(List.of(
                new SurvivorSenseResultPayload.Hit(2.5, 64.25, 0.5, "minecraft:iron_ingot", false, dropped.getId(), Optional.empty()),
                new SurvivorSenseResultPayload.Hit(6.5, 64.5, 0.5, "minecraft:iron_ingot", true, Optional.of(Component.literal("stash")))),
                answers.getLast());
    }

    @Test
    void aSecondPressAfterTheClientsCooldownSendsANewRequest() {
        var client = ClientStart.client();
        // The screen is closed so the key press reaches the game's key handling.
        client.setScreen(null);
        long before = requests();

        press(client);
        // These ticks come on top of the tick inside press, which puts the second press past the
        // client's cooldown.
        for (int i = 0; i < SurvivorSenseMath.COOLDOWN_TICKS; i++) client.tick();
        press(client);

        assertEquals(before + 2, requests());
    }

    /** The sense key (B) pressed and let go, then one client tick. */
    private static void press(Minecraft client) {
        // Press and release land in the same tick, and the client tick that follows handles them
        // as one click of B.
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_B, 0, 0));
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_RELEASE, new KeyEvent(GLFW.GLFW_KEY_B, 0, 0));
        client.tick();
    }

    private static long requests() {
        // Requests are counted by payload type in the client's sent log, so the caller compares
        // against a count taken before.
        return ClientPlayNetworking.sent().stream().filter(SurvivorSensePayload.class::isInstance).count();
    }
}
