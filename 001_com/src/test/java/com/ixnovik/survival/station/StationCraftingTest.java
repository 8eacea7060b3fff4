package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModBlocks;

import de.calsator.neofab.neoforge.common.crafting.SizedIngredient;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class StationCraftingTest {
    @Test
    void aClickOnTheChemistryBenchPaysForAJobThatTheStationDeliversAfterItsTime() {
        var programm = new Programm();
        var player = programm.beitreten("chemist");
        var recipe = new StationRecipe(StationKind.CHEMISTRY,
                List.of(new SizedIngredient(Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(Items.IRON_NUGGET))), 2)),
                new ItemStackTemplate(Items.GLASS_BOTTLE, 1, DataComponentPatch.EMPTY), 3);
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(
                new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.parse("b7_survival:chemistry/test_bottle")), recipe))));
        var block = ModBlocks.STATIONS.get(StationKind.CHEMISTRY).get();
        var pos = new BlockPos(1, 64, 1);
        var state = block.defaultBlockState();
        programm.level.setBlock(pos, state, 3);
        var station = new StationBlockEntity(pos, state);
        programm.level.setBlockEntity(station);
        player.getInventory().setItem(0, new ItemStack(Items.IRON_NUGGET, 3));

        block.useWithoutItem(state, programm.level, pos, player, new BlockHitResult(Vec3.ZERO, Direction.UP, pos, false));
        var menu = assertInstanceOf(StationMenu.class, player.containerMenu);
        assertTrue(menu.clickMenuButton(player, 0));
        assertFalse(menu.clickMenuButton(player, 0), "one nugget pays for no second job");
        for (int tick = 0; tick < 3; tick++) StationBlockEntity.serverTick(programm.level, pos, programm.level.getBlockState(pos), station);

        assertEquals(1, player.getInventory().getItem(0).getCount());
        assertTrue(ItemStack.matches(new ItemStack(Items.GLASS_BOTTLE), station.getItem(StationBlockEntity.OUTPUT_START)));
        assertTrue(station.jobs().isEmpty());
    }
}
