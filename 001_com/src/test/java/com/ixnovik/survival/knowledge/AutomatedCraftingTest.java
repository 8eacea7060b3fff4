/*
 * Checks that the vanilla crafter finds no result for a recipe whose id the knowledge data gates,
 * even when the recipe matches the grid. The server's recipes are replaced by one shapeless recipe
 * under the stone pickaxe id. getPotentialResults is then asked about a 1x1 grid holding one iron
 * ingot.
 */
package com.ixnovik.survival.knowledge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CrafterBlock;

import org.junit.jupiter.api.Test;

/** The crafter crafts no recipe that knowledge gates, since it has no player whose knowledge could admit it. */
class AutomatedCraftingTest {
    @Test
    void aCrafterFindsNoResultForAGatedRecipe() {
        var programm = new Programm();
        // The knowledge data gates the stone pickaxe; the stand-in's recipes match nothing, so this one matches its grid.
        var pickaxe = new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:stone_pickaxe")),
                new ShapelessRecipe("", CraftingBookCategory.EQUIPMENT, new ItemStackTemplate(Items.IRON_INGOT, 1, DataComponentPatch.EMPTY),
                        List.of(Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(Items.IRON_INGOT))))) {
                    // matches always answers true, so an empty answer below cannot come from a
                    // failed match and must come from the gate on this id.
                    @Override
                    public boolean matches(CraftingInput input, Level level) {
                        return true;
                    }
                });
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(pickaxe)));

        // An empty answer means the crafter would produce nothing from this grid.
        assertTrue(CrafterBlock.getPotentialResults(programm.level, CraftingInput.of(1, 1, List.of(new ItemStack(Items.IRON_INGOT)))).isEmpty());
    }
}
