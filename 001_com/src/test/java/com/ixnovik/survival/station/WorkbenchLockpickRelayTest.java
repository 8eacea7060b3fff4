/*
 * Checks the lockpick relay on a vanilla crafting table: opening the table leads to a
 * WorkbenchLockpickStatePayload being sent, and a QUEUE request built from the latest state queues
 * a lockpick, takes the materials and delivers it. Both tests open the table with openTable and
 * tick once before reading. state() picks the newest state payload sent to the player. Each
 * request echoes that state's container id, nonce and revision, so it must be rebuilt from a fresh
 * state.
 */
package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.network.WorkbenchLockpickRequestPayload;
import com.ixnovik.survival.network.WorkbenchLockpickStatePayload;
import com.ixnovik.survival.registry.ModItems;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The relay binds the crafting table's own CraftingMenu, which carries WorkbenchCraftingAccess
 * through WorkbenchCraftingAccessMixin.
 */
class WorkbenchLockpickRelayTest {
    @Test
    void theCraftingTablesOwnMenuGetsTheLockpickState() {
        var programm = new Programm();
        var player = programm.beitreten("picker");
        openTable(programm, player);
        // The test ticks once before it looks for the payload among the sent messages.
        programm.ticks(1);

        assertTrue(ServerPlayNetworking.sent().stream().map(ServerPlayNetworking.Sent::payload)
                .anyMatch(WorkbenchLockpickStatePayload.class::isInstance));
    }

    /** The shipped lockpick recipe, loaded with the data packs, is queued through the menu's order and delivered. */
    @Test
    void aPlayerWhoKnowsTheLockpickQueuesOneWithTheMaterialsAndItIsDeliveredToTheTable() {
        var programm = new Programm();
        var player = programm.beitreten("burglar");
        // Twelve reads is the count at which WorkbenchLockpickKnowledgeTest shows the knowledge
        // turning true.
        for (int read = 0; read < 12; read++) KnowledgeService.read(player, KnowledgeSeries.WERKBANK);
        // Exactly one iron ingot and one mechanical parts; the later "paid" check needs both slots
        // empty.
        player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT));
        player.getInventory().setItem(1, new ItemStack(ModItems.MECHANICAL_PARTS.get()));
        openTable(programm, player);
        programm.ticks(1);

        var state = state(player);
        // Acknowledged is set one past the state's acknowledged value. The last four arguments are
        // QUEUE, NONE, -1 and 1.
        ServerPlayNetworking.receive(player, new WorkbenchLockpickRequestPayload(state.containerId(), state.nonce(),
                state.revision(), state.acknowledged() + 1, WorkbenchLockpickRequestPayload.QUEUE,
                WorkbenchLockpickRequestPayload.NONE, -1, 1));
        programm.ticks(1);
        // state(player) is read again after the tick, so it reflects the server's answer to the
        // request; a result of 1 is what the test takes as queued.
        assertEquals(1, state(player).result(), "queued");
        assertTrue(player.getInventory().getItem(0).isEmpty() && player.getInventory().getItem(1).isEmpty(), "paid");
        // Ticking for the first job's reported time lets that job finish, after which the outputs
        // hold the lockpick and the queue is empty.
        programm.ticks(state(player).jobs().getFirst().time());

        assertTrue(state(player).outputs().getFirst().is(ModItems.LOCKPICK.get()));
        assertTrue(state(player).jobs().isEmpty());
    }

    /**
     * Places a crafting table at (3, 64, 3) with update flag 3 and uses it with the main-hand item
     * on its top face, so the table opens its own menu through the normal use path.
     */
    private static void openTable(Programm programm, ServerPlayer player) {
        var pos = new BlockPos(3, 64, 3);
        programm.level.setBlock(pos, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        // Used, the table opens its menu; NeoFab's ServerSpielerEreignisMixin posts PlayerContainerEvent.Open from openMenu.
        player.gameMode.useItemOn(player, programm.level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * Keeps only payloads sent to this player that are state payloads; the reduce keeps the last
     * one, the newest. orElseThrow fails the test if none was sent.
     */
    private static WorkbenchLockpickStatePayload state(ServerPlayer player) {
        return ServerPlayNetworking.sent().stream().filter(sent -> sent.player() == player).map(ServerPlayNetworking.Sent::payload)
                .filter(WorkbenchLockpickStatePayload.class::isInstance).map(WorkbenchLockpickStatePayload.class::cast)
                .reduce((first, second) -> second).orElseThrow();
    }
}
