package com.ixnovik.survival.weaponmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.registry.ModDataComponents;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class WeaponModTest {
    @Test
    void aNewModPartInTheInventoryIsGivenATierOnTheNextSecond() {
        var programm = new Programm();
        var player = programm.beitreten("gunsmith");
        var part = new ItemStack(WeaponModItems.MODS.values().iterator().next().get());
        player.getInventory().setItem(3, part);

        programm.ticks(20);

        int tier = part.getOrDefault(ModDataComponents.TOOL_TIER.get(), 0);
        assertTrue(tier >= 1 && tier <= 6, "tier " + tier);
    }
}
