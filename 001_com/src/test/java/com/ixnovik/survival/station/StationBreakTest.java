/*
 * Checks how stations break. Two chemistry benches are placed from one stack, and breaking cell 1
 * of each must clear every cell of that bench. Only the break made with the auger in hand gives
 * back a bench item, at that cell; the bare-hand break leaves none within three blocks. A forge
 * with coal moved into its fuel slot must drop that coal at its master cell when broken. place
 * returns a station's cells in part order, worked out from the master position and facing.
 */
package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModItems;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class StationBreakTest {
    @Test
    void aBrokenCellDissolvesTheBenchAndGivesItBackOnlyToTheAuger() {
        var programm = new Programm();
        var player = programm.beitreten("builder");
        var bench = ModItems.STATIONS.get(StationKind.CHEMISTRY).get();
        var stack = new ItemStack(bench, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Both benches come from the same two-item stack in the main hand.
        var withAuger = place(programm, player, stack, new BlockPos(4, 64, 4));
        var byHand = place(programm, player, stack, new BlockPos(20, 64, 20));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AUGER.get()));
        // Cell 1 is broken rather than the master, yet the assertions expect every cell of the
        // bench gone.
        player.gameMode.destroyBlock(withAuger.get(1));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.destroyBlock(byHand.get(1));

        // Both cell lists are joined so that each cell of both benches is checked for air.
        for (var cell : List.of(withAuger, byHand).stream().flatMap(List::stream).toList()) {
            assertTrue(programm.level.getBlockState(cell).isAir());
        }
        // The box is exactly the broken cell, so the returned bench must drop there.
        assertEquals(1, count(programm, new AABB(withAuger.get(1)), bench));
        // A box inflated by three blocks around the bare-hand cell must still hold no bench item.
        assertEquals(0, count(programm, new AABB(byHand.get(1)).inflate(3.0), bench));
    }

    @Test
    void aBrokenStationDropsTheItemsOfItsSlotsAtTheMasterCell() {
        var programm = new Programm();
        var player = programm.beitreten("wrecker");
        var stack = new ItemStack(ModItems.STATIONS.get(StationKind.FORGE).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Part 0's cell serves as the master: it is used to open the menu, to break the station
        // and as the drop box.
        var master = place(programm, player, stack, new BlockPos(4, 64, 4)).getFirst();
        // The coal goes into hotbar slot 1, which the shift-click below moves into the station.
        player.getInventory().setItem(1, new ItemStack(Items.COAL, 3));
        // Clicking the master cell opens the forge's menu so the quick move can reach its slots.
        player.gameMode.useItemOn(player, programm.level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(master), Direction.UP, master, false));
        // The coal, shift-clicked from the hotbar (menu slot 35), goes into the fuel slot.
        player.containerMenu.clicked(35, 0, ContainerInput.QUICK_MOVE, player);

        player.gameMode.destroyBlock(master);

        assertEquals(3, count(programm, new AABB(master), Items.COAL));
    }

    /** Places a station from the stack in the main hand on the clicked spot; returns its cells by part. */
    private static List<BlockPos> place(Programm programm, ServerPlayer player, ItemStack stack, BlockPos clicked) {
        player.gameMode.useItemOn(player, programm.level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false));
        // Casting the clicked cell's block to StationBlock checks that a station was placed there.
        // masterPos then finds the master from that cell and its state.
        var state = programm.level.getBlockState(clicked);
        var block = (StationBlock) state.getBlock();
        var master = block.masterPos(clicked, state);
        // The facing is read from the master's state, and cellPos maps master, facing and part
        // index to each cell for parts 0 to partCount - 1.
        var facing = programm.level.getBlockState(master).getValue(StationBlock.FACING);
        return IntStream.range(0, block.kind().partCount()).mapToObj(part -> block.cellPos(master, facing, part)).toList();
    }

    private static int count(Programm programm, AABB area, Item item) {
        // Sums the stack counts of item entities of that item inside the box.
        return programm.level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .filter(entity -> entity.getItem().is(item)).mapToInt(entity -> entity.getItem().getCount()).sum();
    }
}
