package com.ixnovik.survival.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.progression.QuietPresenceTest;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** A player with light gear care wears a leather helmet (light profile); its wear from a hit shrinks (NeoFab's
 *  LebenSchutzMixin posts the armor's wear in the damage path). */
class ArmorCareTest {
    @Test
    void lightGearCareCutsTheHelmetsWear() {
        var programm = new Programm();
        var player = programm.beitreten("tailor");
        QuietPresenceTest.learn(player, "craft_attribute", "light_gear_care");
        var helmet = new ItemStack(Items.LEATHER_HELMET);
        player.setItemSlot(EquipmentSlot.HEAD, helmet);

        player.setAbsorptionAmount(100.0F);

        // The helmet's 4 % leave 80.64 of the hit, a wear of a quarter: 20; rank 1 takes 15% off: 17.
        player.hurtServer(programm.level, player.damageSources().generic(), 84.0F);

        assertEquals(17, helmet.getDamageValue());
    }
}
