package com.ixnovik.survival.specialbook;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.armor.ArmorComputation;
import com.ixnovik.survival.registry.ModItems;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/**
 * A reader of the city combat volume who takes damage enters combat (CombatTracker.recordDamage,
 * through CityCombatEntryMixin): the combat window opens, and the sprint is quoted without the
 * armor's medium and heavy base.
 */
class CityCombatSprintTest {
    @Test
    void damageOpensTheCityCombatSprintWindowForTheVolumesReader() {
        var programm = new Programm();
        var player = programm.beitreten("runner");
        var book = new ItemStack(ModItems.SPECIAL_BOOKS.get(new SpecialBookId(SpecialBookSeries.ZWISCHEN_HAEUSERN, 6)).get());
        book.getItem().finishUsingItem(book, programm.level, player);
        assertNull(CityCombatSprint.quote(player, ArmorComputation.calculate(player)));

        player.hurtServer(programm.level, player.damageSources().generic(), 2.0F);

        assertNotNull(CityCombatSprint.quote(player, ArmorComputation.calculate(player)));
    }
}
