/*
 * Builds two damaged iron ingots and checks the game's repair recipe on a two-by-one crafting
 * grid, first as plain items and then after one of them carries an equipment quality.
 */
package com.ixnovik.survival.equipment;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModDataComponents;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RepairItemRecipe;

import org.junit.jupiter.api.Test;

/** Two worn items combine in the crafting grid, unless one of them is gear of a quality. */
class GridRepairTest {
    @Test
    void gearOfAQualityIsNotRepairedInTheCraftingGrid() {
        var programm = new Programm();
        var first = worn();
        var second = worn();
        var repair = new RepairItemRecipe();
        // The first check shows that the pair can otherwise be repaired, so the later refusal can
        // come only from the quality component.
        assertTrue(repair.matches(CraftingInput.of(2, 1, List.of(first, second)), programm.level));

        first.set(ModDataComponents.EQUIPMENT_QUALITY.get(), 3);

        assertFalse(repair.matches(CraftingInput.of(2, 1, List.of(first, second)), programm.level));
    }

    private static ItemStack worn() {
        var stack = new ItemStack(Items.IRON_INGOT);
        // An ingot has no durability of its own, and a maximum damage of 100 with damage 30 makes
        // it a worn item that the repair recipe accepts.
        stack.set(DataComponents.MAX_DAMAGE, 100);
        stack.set(DataComponents.DAMAGE, 30);
        return stack;
    }
}
