package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class StationDissolveTest {
    @Test
    void breakingOneCellByHandDissolvesTheWholeStation() {
        var programm = new Programm();
        var player = programm.beitreten("wrecker");
        var stack = new ItemStack(ModItems.STATIONS.get(StationKind.CHEMISTRY).get());
        var clicked = new BlockPos(4, 64, 4);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, programm.level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false));
        var block = (StationBlock) programm.level.getBlockState(clicked).getBlock();
        var master = block.masterPos(clicked, programm.level.getBlockState(clicked));
        var facing = programm.level.getBlockState(master).getValue(StationBlock.FACING);

        player.gameMode.destroyBlock(block.cellPos(master, facing, 1));

        for (int part = 0; part < StationKind.CHEMISTRY.partCount(); part++) {
            assertTrue(programm.level.getBlockState(block.cellPos(master, facing, part)).isAir());
        }
    }
}
