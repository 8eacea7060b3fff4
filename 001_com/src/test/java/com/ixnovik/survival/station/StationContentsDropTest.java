package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class StationContentsDropTest {
    @Test
    void aBrokenStationDropsTheItemsOfItsSlotsAtTheMasterCell() {
        var programm = new Programm();
        var player = programm.beitreten("wrecker");
        var stack = new ItemStack(ModItems.STATIONS.get(StationKind.FORGE).get());
        var clicked = new BlockPos(4, 64, 4);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, programm.level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false));
        var block = (StationBlock) programm.level.getBlockState(clicked).getBlock();
        var master = block.masterPos(clicked, programm.level.getBlockState(clicked));
        player.getInventory().setItem(1, new ItemStack(Items.COAL, 3));
        player.gameMode.useItemOn(player, programm.level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(master), Direction.UP, master, false));
        // The coal, shift-clicked from the hotbar (menu slot 35), goes into the fuel slot.
        player.containerMenu.clicked(35, 0, ContainerInput.QUICK_MOVE, player);

        player.gameMode.destroyBlock(master);

        assertEquals(3, programm.level.getEntitiesOfClass(ItemEntity.class, new AABB(master)).stream()
                .filter(item -> item.getItem().is(Items.COAL)).mapToInt(item -> item.getItem().getCount()).sum());
    }
}
