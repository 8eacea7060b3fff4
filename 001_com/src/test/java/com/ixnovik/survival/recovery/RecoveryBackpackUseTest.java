/*
 * Places a recovery backpack block, fills it, makes a player its owner, and checks that using it
 * with the main hand returns SUCCESS and opens a RecoveryBackpackMenu. The level overrides clip so
 * that every ray trace returns TREFFER, a hit on the north face at the backpack's centre, and
 * useItemOn is given that same hit.
 */
package com.ixnovik.survival.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.block.entity.RecoveryBackpackBlockEntity;
import com.ixnovik.survival.menu.RecoveryBackpackMenu;
import com.ixnovik.survival.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RecoveryBackpackUseTest {
    /**
     * RUCKSACK and TREFFER are shared by the level override and the useItemOn call, so both
     * describe the same block and face.
     */
    private static final BlockPos RUCKSACK = new BlockPos(0, 64, 2);
    private static final BlockHitResult TREFFER = new BlockHitResult(Vec3.atCenterOf(RUCKSACK), Direction.NORTH, RUCKSACK, false);

    @Test
    void usingAPlacedBackpackOpensItsMenu() {
        // The stand-in cannot trace the ray to the backpack.
        var programm = new Programm(server -> new ServerLevel(server, Level.OVERWORLD) {
            @Override
            public BlockHitResult clip(ClipContext context) {
                // Every clip returns the fixed hit, whatever its context asks for.
                return TREFFER;
            }
        });
        var state = ModBlocks.RECOVERY_BACKPACK.get().defaultBlockState();
        programm.level.setBlock(RUCKSACK, state, 3);
        var player = programm.beitreten("finder");
        // The player stands at z 0.5, two blocks short of the backpack's centre at z 2.5, on the
        // north side that TREFFER names.
        player.setPos(0.5, 64, 0.5);
        var backpack = (RecoveryBackpackBlockEntity) programm.level.getBlockEntity(RUCKSACK);
        backpack.setContents(List.of(new ItemStack(Items.IRON_INGOT, 5)));
        // The owner is this player's UUID, so the player who uses the backpack is also its owner.
        backpack.initializeRecoveryOwner(player.getUUID());

        // The main-hand item is whatever beitreten gave the player, passed as is.
        assertEquals(InteractionResult.SUCCESS, player.gameMode.useItemOn(player, programm.level, player.getMainHandItem(),
                InteractionHand.MAIN_HAND, TREFFER));
        assertInstanceOf(RecoveryBackpackMenu.class, player.containerMenu);
    }
}
