package com.ixnovik.survival.specialbook;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class SpecialBookTest {
    @Test
    void finishingToReadASpecialBookTeachesItToTheReader() {
        var programm = new Programm();
        var player = programm.beitreten("reader");
        var entry = ModItems.SPECIAL_BOOKS.entrySet().iterator().next();
        var book = new ItemStack(entry.getValue().get());
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        assertFalse(SpecialBookService.has(player, entry.getKey()));

        programm.aufbrauchen(player, InteractionHand.MAIN_HAND);

        assertTrue(SpecialBookService.has(player, entry.getKey()));
    }
}
