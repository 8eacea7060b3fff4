package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class StationItemDropTest {
    @Test
    void aCellBrokenWithTheAugerDropsTheBenchAndOneBrokenByHandDoesNot() {
        var programm = new Programm();
        var player = programm.beitreten("builder");
        var bench = ModItems.STATIONS.get(StationKind.CHEMISTRY).get();
        var stack = new ItemStack(bench, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        var withAuger = place(programm, player, stack, new BlockPos(4, 64, 4));
        var byHand = place(programm, player, stack, new BlockPos(20, 64, 20));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AUGER.get()));
        player.gameMode.destroyBlock(withAuger);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.destroyBlock(byHand);

        assertEquals(1, benches(programm, new AABB(withAuger), bench));
        assertEquals(0, benches(programm, new AABB(byHand).inflate(3.0), bench));
    }

    /** Places a bench from the stack at the spot; returns its cell of part 1. */
    private static BlockPos place(Programm programm, ServerPlayer player, ItemStack stack, BlockPos clicked) {
        player.gameMode.useItemOn(player, programm.level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false));
        var state = programm.level.getBlockState(clicked);
        var block = (StationBlock) state.getBlock();
        var master = block.masterPos(clicked, state);
        return block.cellPos(master, programm.level.getBlockState(master).getValue(StationBlock.FACING), 1);
    }

    private static int benches(Programm programm, AABB area, net.minecraft.world.item.Item bench) {
        return programm.level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .filter(item -> item.getItem().is(bench)).mapToInt(item -> item.getItem().getCount()).sum();
    }
}
