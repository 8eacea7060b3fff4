/*
 * Checks that one use of a cement mixer station item builds the whole multi-cell station, that the
 * same spot then refuses a second placement, and that using any of its cells opens a menu bound to
 * the master's block entity. Placement goes through the player's game mode as a click would. The
 * test then reads the master position and facing back from the placed blocks and asks the block
 * for each part's cell position.
 */
package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class StationPlacementTest {
    @Test
    void oneItemUseBuildsTheWholeStationWhoseCellsAllOpenTheMaster() {
        var programm = new Programm();
        var player = programm.beitreten("builder");
        // A stack of two lets the count check show that the successful use took exactly one item
        // and that the refused one took none.
        var stack = new ItemStack(ModItems.STATIONS.get(StationKind.CEMENT_MIXER).get(), 2);
        var clicked = new BlockPos(4, 64, 4);
        // A hit on the top face of (4, 64, 4); the same hit is reused for the refused second
        // placement.
        var hit = new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false);

        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        // Going through the game mode rather than the item alone runs the placement the way a
        // player's click does.
        assertInstanceOf(InteractionResult.Success.class, player.gameMode.useItemOn(player, programm.level, stack, InteractionHand.MAIN_HAND, hit));
        // Where the station stands there is no room for another (used there, the game opens the station).
        assertEquals(InteractionResult.FAIL, stack.getItem().useOn(new UseOnContext(programm.level, player, InteractionHand.MAIN_HAND, stack, hit)));

        assertEquals(1, stack.getCount());
        var block = (StationBlock) programm.level.getBlockState(clicked).getBlock();
        // The master is derived from the clicked cell's own state, so the test does not assume
        // that the clicked cell is the master.
        var master = block.masterPos(clicked, programm.level.getBlockState(clicked));
        var facing = programm.level.getBlockState(master).getValue(StationBlock.FACING);
        // Each part index from 0 up to partCount() must sit in the cell the block computes for it,
        // and using that cell with the station item still in hand must open the master's menu.
        for (int part = 0; part < StationKind.CEMENT_MIXER.partCount(); part++) {
            var cell = block.cellPos(master, facing, part);
            assertEquals(part, programm.level.getBlockState(cell).getValue(StationBlock.PART));
            player.gameMode.useItemOn(player, programm.level, stack, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(cell), Direction.UP, cell, false));
            assertTrue(((StationMenu) player.containerMenu).uses((StationBlockEntity) programm.level.getBlockEntity(master)));
        }
    }
}
