package com.ixnovik.survival.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The damage the incoming-damage event leaves is the damage the player takes (NeoFab's hooks in the game's damage path). */
class ArmorDamageTest {
    @Test
    void aWornHelmetTakesItsShareOffTheHealthLost() {
        var programm = new Programm();
        var player = programm.beitreten("helmeted");
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));

        player.hurtServer(programm.level, player.damageSources().generic(), 10.0F);

        // The leather helmet's profile protects 4 % (see ArmorComputationTest).
        assertEquals(20.0F - 9.6F, player.getHealth(), 0.001F);
    }
}
