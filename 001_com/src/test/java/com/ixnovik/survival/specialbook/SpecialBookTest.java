/*
 * Uses the first entry of ModItems.SPECIAL_BOOKS. Reading that book to the end through aufbrauchen
 * makes SpecialBookService.has true for its id. While left shift is held on the client keyboard,
 * the book's tooltip shows the series completion's keys and release_shift. Once shift is released
 * it shows the single book's keys and hold_shift. keys reduces each tooltip line to its
 * translation key for comparison.
 */
package com.ixnovik.survival.specialbook;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientStart;
import com.ixnovik.survival.registry.ModItems;

import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SpecialBookTest {
    @Test
    void finishingToReadASpecialBookTeachesItToTheReader() {
        var programm = new Programm();
        var player = programm.beitreten("reader");
        // Whatever entry the map's iteration yields first is the book under test.
        var entry = ModItems.SPECIAL_BOOKS.entrySet().iterator().next();
        var book = new ItemStack(entry.getValue().get());
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        // Checked false first, so the true after aufbrauchen comes from the reading.
        assertFalse(SpecialBookService.has(player, entry.getKey()));

        programm.aufbrauchen(player, InteractionHand.MAIN_HAND);

        assertTrue(SpecialBookService.has(player, entry.getKey()));
    }

    @Test
    void holdingShiftTurnsASpecialBooksTooltipToItsSeriesBonus() {
        var client = ClientStart.client();
        var entry = ModItems.SPECIAL_BOOKS.entrySet().iterator().next();
        var book = new ItemStack(entry.getValue().get());
        var single = SpecialBookDefinitions.byId(entry.getKey()).orElseThrow();
        var series = SpecialBookDefinitions.completion(entry.getKey().series());
        var shift = new KeyEvent(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);

        // The tooltip is built while the key is down. It is built again after the release, with
        // the same level, player and flag.
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, shift);
        var held = keys(book.getTooltipLines(Item.TooltipContext.of(client.level), client.player, TooltipFlag.NORMAL));
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_RELEASE, shift);
        var loose = keys(book.getTooltipLines(Item.TooltipContext.of(client.level), client.player, TooltipFlag.NORMAL));

        assertTrue(held.containsAll(List.of("tooltip.b7_survival.special_book.bonus_locked", series.appliesToTranslationKey(),
                series.effectTranslationKey(), "tooltip.b7_survival.special_book.release_shift")), held.toString());
        assertTrue(loose.containsAll(List.of(single.abilityTranslationKey(), single.appliesToTranslationKey(),
                single.effectTranslationKey(), "tooltip.b7_survival.special_book.hold_shift")), loose.toString());
    }

    private static List<String> keys(List<Component> lines) {
        // Lines without translatable contents become "" rather than being dropped. containsAll
        // then simply does not match them.
        return lines.stream().map(line -> line.getContents() instanceof TranslatableContents t ? t.getKey() : "").toList();
    }
}
