package com.ixnovik.survival.challenge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.calsator.neofab.neoforge.event.entity.player.ItemEntityPickupEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ChallengeTest {
    @Test
    void craftingATableAdvancesTheFirstTutorialChallenge() {
        var player = new Programm().beitreten("novice");

        Programm.post(new PlayerEvent.ItemCraftedEvent(player, new ItemStack(Items.CRAFTING_TABLE),
                player.inventoryMenu.getInputGridSlots().getFirst().container));

        assertEquals(1, ChallengeService.data(player).progress("crafting_table"));
    }

    @Test
    void meatTakenFromTheFurnaceAndSeedsPickedUpCountForTheirChallenges() {
        var programm = new Programm();
        var player = programm.beitreten("settler");
        var seeds = new ItemEntity(programm.level, 0, 64, 0, new ItemStack(Items.WHEAT_SEEDS, 3));
        seeds.setItem(new ItemStack(Items.WHEAT_SEEDS, 1));

        // What NeoFab's OfenErgebnisSlotMixin and AufhebenMixin post.
        Programm.post(new PlayerEvent.ItemSmeltedEvent(player, new ItemStack(Items.COOKED_BEEF, 2), 2));
        Programm.post(new ItemEntityPickupEvent.Post(player, seeds, new ItemStack(Items.WHEAT_SEEDS, 3)));

        assertEquals(2, ChallengeService.data(player).progress("cook_meat"));
        assertEquals(2, ChallengeService.data(player).progress("collect_seeds"));
    }
}
