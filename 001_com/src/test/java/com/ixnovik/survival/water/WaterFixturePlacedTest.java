/*
 * Checks that a water-source block placed by a player's hand is entered in the level's
 * WaterSourceLedger as player-placed, with a capacity of zero. The block is registered inside the
 * test, wrapped in a BlockItem and used on a position through the game's own useItemOn. The ledger
 * entry therefore comes from the placement path rather than from a direct call into the ledger.
 */
package com.ixnovik.survival.water;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class WaterFixturePlacedTest {
    @Test
    void aSinkThePlayerPlacedIsRecordedAsItsOwnAndHoldsNoWater() {
        // The sink as a furniture mod registers it; the test data pack gives it a water source profile.
        var sink = Registry.register(BuiltInRegistries.BLOCK, Identifier.parse("b7_test:sink"), new Block(BlockBehaviour.Properties.of()));
        var programm = new Programm();
        var player = programm.beitreten("plumber");
        var stack = new ItemStack(new BlockItem(sink, new Item.Properties()));
        var pos = new BlockPos(2, 64, 6);

        // NeoFab's SetzenMixin posts the placement.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit targets the top face of pos. The ledger is then read at pos itself, so the block
        // is expected to land at pos rather than on the block above it.
        player.gameMode.useItemOn(player, programm.level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));

        // find is given the exact placed position. Its entry must carry the player-placed flag and
        // no capacity.
        var entry = WaterSourceLedger.get(programm.level).find(pos);
        assertTrue(entry.playerPlaced());
        assertEquals(0, entry.capacity());
    }
}
