package com.ixnovik.survival.challenge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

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
}
