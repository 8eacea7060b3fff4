package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.WorkbenchLockpickStatePayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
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
        var pos = new BlockPos(3, 64, 3);
        programm.level.setBlock(pos, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);

        // Used, the table opens its menu; NeoFab's ServerSpielerEreignisMixin posts PlayerContainerEvent.Open from openMenu.
        player.gameMode.useItemOn(player, programm.level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        programm.ticks(1);

        assertTrue(ServerPlayNetworking.sent().stream().map(ServerPlayNetworking.Sent::payload)
                .anyMatch(WorkbenchLockpickStatePayload.class::isInstance));
    }
}
