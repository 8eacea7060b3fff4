package com.ixnovik.survival.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModDataComponents;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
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

    @Test
    void aHelmetOfTheLowestQualityTakesOffAPartOfItsNativeArmor() {
        var programm = new Programm();
        var player = programm.beitreten("hatter");
        var helmet = new ItemStack(Items.LEATHER_HELMET);
        helmet.set(ModDataComponents.EQUIPMENT_QUALITY.get(), 1);

        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        programm.ticks(1);

        // A light piece of quality 1 keeps 800 of 1230 parts of its one point of armor.
        var delta = player.getAttribute(Attributes.ARMOR)
                .getModifier(Identifier.fromNamespaceAndPath("b7_survival", "armor_quality/head"));
        assertEquals(800 / 1230.0 - 1, delta.amount(), 1e-9);
    }
}
