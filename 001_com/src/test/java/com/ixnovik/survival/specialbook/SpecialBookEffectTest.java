/*
 * Checks what three special book series change once the player has read them through read.
 * TIEFE_SOHLE volume 6 halves falling-block damage in the incoming damage event. ZWISCHEN_HAEUSERN
 * volume 6 yields a city combat sprint quote only after the player takes damage. All seven
 * ZWEITE_ERNTE volumes let broken chairs drop b7_core:metal_scrap, but only chairs the player did
 * not place. Each test builds its own Programm and player.
 */
package com.ixnovik.survival.specialbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.armor.ArmorComputation;
import com.ixnovik.survival.registry.ModItems;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SpecialBookEffectTest {
    @Test
    void aMinerWhoReadTheRockfallVolumeTakesHalfTheDamageOfAFallingBlock() {
        var programm = new Programm();
        var miner = programm.beitreten("miner");
        read(programm, miner, new SpecialBookId(SpecialBookSeries.TIEFE_SOHLE, 6));

        var rockfall = miner.damageSources().source(DamageTypes.FALLING_BLOCK);
        // Programm.post returns the event after its handlers ran, so getAmount shows the reduced
        // value: 6.0 in, 3.0 expected.
        var event = Programm.post(new LivingIncomingDamageEvent(miner, new DamageContainer(miner, rockfall, 6.0F)));

        assertEquals(3.0F, event.getAmount(), 0.001F);
    }

    /** Damage enters combat (CombatTracker.recordDamage, CityCombatEntryMixin), which opens the sprint window. */
    @Test
    void damageOpensTheCityCombatSprintWindowForTheVolumesReader() {
        var programm = new Programm();
        var player = programm.beitreten("runner");
        read(programm, player, new SpecialBookId(SpecialBookSeries.ZWISCHEN_HAEUSERN, 6));
        // Before any damage the quote is null, so the non-null quote later comes from the damage.
        assertNull(CityCombatSprint.quote(player, ArmorComputation.calculate(player)));

        // Two points of generic damage through hurtServer go through the combat tracker path named
        // above.
        player.hurtServer(programm.level, player.damageSources().generic(), 2.0F);

        assertNotNull(CityCombatSprint.quote(player, ArmorComputation.calculate(player)));
    }

    @Test
    void aScrapperBreakingFurnitureFindsMetalScrapButNeverInFurnitureItPlacedItself() {
        // The chair as the furniture mod registers it (b7_core registers the scrap).
        var chair = Registry.register(BuiltInRegistries.BLOCK, Identifier.parse("b7_furniture:chair"),
                new Block(BlockBehaviour.Properties.of()));
        var programm = new Programm();
        var player = programm.beitreten("scrapper");
        // Volumes 1 through 7 are read one after another. Each read puts a new book in the main
        // hand.
        for (int volume = 1; volume <= 7; volume++) {
            read(programm, player, new SpecialBookId(SpecialBookSeries.ZWEITE_ERNTE, volume));
        }
        var pos = new BlockPos(5, 64, 5);
        // A single stack of 100 covers every placement in the loop below.
        var chairs = new ItemStack(new BlockItem(chair, new Item.Properties()), 100);
        var hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);

        // NeoFab's SetzenMixin posts the placement, FallenlassenMixin the drops of the break.
        player.setItemInHand(InteractionHand.MAIN_HAND, chairs);
        // Each round places a chair from the held stack on the hit and breaks it at pos. This
        // checks 100 self-placed chairs.
        for (int placed = 0; placed < 100; placed++) {
            player.gameMode.useItemOn(player, programm.level, chairs, InteractionHand.MAIN_HAND, hit);
            player.gameMode.destroyBlock(pos);
        }
        // No scrap after 100 self-placed breaks. This is also the baseline for the second loop,
        // since scrap sums every drop near pos.
        assertEquals(0, scrap(programm, pos));
        for (int found = 0; found < 100; found++) {
            // Here the chair is set straight into the level rather than placed by the player.
            // Breaking it therefore counts as breaking furniture the player found.
            programm.level.setBlock(pos, chair.defaultBlockState(), 3);
            player.gameMode.destroyBlock(pos);
        }
        // The test asks only for some scrap over 100 breaks, not for an exact count.
        assertTrue(scrap(programm, pos) > 0);
    }

    /** The player reads the volume in its hand to the end. */
    private static void read(Programm programm, ServerPlayer player, SpecialBookId id) {
        // SPECIAL_BOOKS is looked up by SpecialBookId, and its value supplies the item for a fresh
        // stack.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPECIAL_BOOKS.get(id).get()));
        programm.aufbrauchen(player, InteractionHand.MAIN_HAND);
    }

    /**
     * Sums the counts of item entities in a box one block larger than pos on each side whose
     * registry id is b7_core:metal_scrap.
     */
    private static int scrap(Programm programm, BlockPos pos) {
        return programm.level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.0)).stream()
                .filter(item -> BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString().equals("b7_core:metal_scrap"))
                .mapToInt(item -> item.getItem().getCount()).sum();
    }
}
