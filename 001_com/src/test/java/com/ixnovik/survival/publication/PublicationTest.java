/*
 * Exercises magazine items from ModItems.KNOWLEDGE_MAGAZINES, and one experience orb, on a
 * Programm level. The magazine tests take the map's first entry and then read back knowledge
 * points, stack counts, the placed publication block entity one block above its support, and the
 * item entities dropped inside a laid spot's block box. The orb test ticks a single orb by hand
 * and checks that it is gone and that the player has experience.
 */
package com.ixnovik.survival.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.block.entity.PlacedPublicationBlockEntity;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PublicationTest {
    @Test
    void readingAMagazineUsesUpTheCopyAndCreditsItsSeries() {
        var programm = new Programm();
        var player = programm.beitreten("subscriber");
        // The first entry the map yields is used; its key is the series whose points are compared
        // before and after.
        var entry = ModItems.KNOWLEDGE_MAGAZINES.entrySet().iterator().next();
        var magazine = new ItemStack(entry.getValue().get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, magazine);
        int before = KnowledgeService.points(player, entry.getKey());

        programm.aufbrauchen(player, InteractionHand.MAIN_HAND);

        // Two copies start in hand and one is left after aufbrauchen, so reading takes exactly one
        // copy.
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(KnowledgeService.points(player, entry.getKey()) > before);
    }

    @Test
    void aSneakingReaderLaysAMagazineDownOnTopOfABlock() {
        var programm = new Programm();
        var player = programm.beitreten("tidy");
        var magazine = new ItemStack(ModItems.KNOWLEDGE_MAGAZINES.values().iterator().next().get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, magazine);
        // Shift is held, so useItemOn goes down the sneaking path that lays the magazine down
        // instead of reading it.
        player.setShiftKeyDown(true);
        var table = new BlockPos(3, 64, 3);
        programm.level.setBlock(table, Blocks.STONE.defaultBlockState(), 3);

        // The hit is the top face of the stone, so the magazine lands in the block above it, which
        // is read back at table.above().
        player.gameMode.useItemOn(player, programm.level, magazine, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));

        // useItemOn is given the very stack that is in the hand, so its count falls from 2 to 1.
        assertEquals(1, magazine.getCount());
        var placed = (PlacedPublicationBlockEntity) programm.level.getBlockEntity(table.above());
        assertEquals(magazine.getItem(), placed.publicationView().getItem());
    }

    @Test
    void aLaidMagazineDropsItsStackWhenBrokenAndWhenTheBlockUnderItGoes() {
        var programm = new Programm();
        var player = programm.beitreten("clumsy");
        var magazine = new ItemStack(ModItems.KNOWLEDGE_MAGAZINES.values().iterator().next().get(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, magazine);
        player.setShiftKeyDown(true);
        var pillar = new BlockPos(3, 64, 3);
        var table = new BlockPos(5, 64, 3);
        // Each pass sets a stone support and lays a magazine on top of it from the same three-copy
        // stack.
        for (var support : List.of(pillar, table)) {
            programm.level.setBlock(support, Blocks.STONE.defaultBlockState(), 3);
            player.gameMode.useItemOn(player, programm.level, magazine, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(support), Direction.UP, support, false));
        }

        // Breaking the pillar takes the support from under the first magazine; the second magazine
        // is broken directly at table.above().
        player.gameMode.destroyBlock(pillar);
        player.gameMode.destroyBlock(table.above());

        for (var laid : List.of(pillar.above(), table.above())) {
            assertTrue(programm.level.getBlockState(laid).isAir());
            // The search box is the one-block cube of the laid spot, so exactly one item entity
            // has to land there for each magazine.
            var dropped = programm.level.getEntitiesOfClass(ItemEntity.class, new AABB(laid));
            assertEquals(1, dropped.size());
            assertTrue(dropped.getFirst().getItem().is(magazine.getItem()));
        }
    }

    @Test
    void anExperienceOrbOnTheServerGoesStraightToTheNearestPlayer() {
        var programm = new Programm();
        var player = programm.beitreten("collector");
        // The orb starts ten blocks off along x, at the player's height, carrying a value of 7.
        var orb = new ExperienceOrb(programm.level, player.getX() + 10.0, player.getY(), player.getZ(), 7);
        programm.level.addFreshEntity(orb);

        // A single tick by hand, without programm.ticks, is enough for the orb to be removed and
        // its experience credited.
        orb.tick();

        assertTrue(orb.isRemoved());
        assertTrue(player.totalExperience > 0);
    }
}
