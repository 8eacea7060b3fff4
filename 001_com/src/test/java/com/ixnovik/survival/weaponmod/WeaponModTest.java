package com.ixnovik.survival.weaponmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import com.ixnovik.survival.registry.ModItems;

import de.ixvenia.dtccore.registry.ModDataComponents;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;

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

    @Test
    void aStructuralBraceSparesTheAugerSomeOfItsWear() {
        var player = new Programm().beitreten("driller");
        var auger = new ItemStack(ModItems.AUGER.get());
        auger.set(DataComponents.MAX_DAMAGE, 1000);
        auger.set(WeaponModItems.WEAPON_MODS.get(), new WeaponModsData(List.of(new WeaponModsData.Installed(
                WeaponModRules.itemId(WeaponModKind.STRUCTURAL_BRACE), 6, 0)), ""));

        auger.hurtAndBreak(100, player, EquipmentSlot.MAINHAND);

        // Quality 6 spares each point with a chance of 0.3: 100 points never all land.
        assertTrue(auger.getDamageValue() > 0 && auger.getDamageValue() < 100, "wear " + auger.getDamageValue());
    }
}
