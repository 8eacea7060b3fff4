package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.WorkbenchLockpickStatePayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.block.Blocks;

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
        var access = ContainerLevelAccess.create(programm.level, pos);

        // NeoFab's ServerSpielerEreignisMixin posts PlayerContainerEvent.Open from openMenu.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new CraftingMenu(id, inventory, access), Component.empty()));
        programm.ticks(1);

        assertTrue(ServerPlayNetworking.sent().stream().map(ServerPlayNetworking.Sent::payload)
                .anyMatch(WorkbenchLockpickStatePayload.class::isInstance));
    }
}
