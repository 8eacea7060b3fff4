package com.ixnovik.survival.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The leather helmet's protection and weight come from the armor profile the data pack's data map gives it. */
class ArmorComputationTest {
    @Test
    void theHelmetProtectsAsItsLoadedArmorProfileSays() {
        var programm = new Programm();
        var player = programm.beitreten("hatter");
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));

        var protection = ArmorComputation.calculate(player);

        assertEquals(0.04F, protection.physical());
        assertEquals(0.5F, protection.weight());
    }
}
