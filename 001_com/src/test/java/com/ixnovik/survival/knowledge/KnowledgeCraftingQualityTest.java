/*
 * Checks that a bow crafted in the player's own inventory grid comes out with its tool tier and
 * equipment quality set from the player's bowcraft knowledge. The player reads SEHNENWERK twelve
 * times, and the server's recipes are replaced by a 1x1 wheat-to-bow recipe under the
 * minecraft:bow id. Putting wheat in the grid then fills the result slot with the stack that is
 * checked.
 */
package com.ixnovik.survival.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModDataComponents;

import java.util.List;
import java.util.Optional;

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
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.junit.jupiter.api.Test;

class KnowledgeCraftingQualityTest {
    /** Twelve bowcraft points reach the bow's first two thresholds (11, 12): the bow comes out at quality 2. */
    @Test
    void aBowCraftedWithTheKnowledgeIsDeliveredAtTheQualityItsPointsReach() {
        var programm = new Programm();
        var player = programm.beitreten("bowyer");
        // The twelve reads give the points that the expected quality 2 rests on.
        for (int read = 0; read < 12; read++) KnowledgeService.read(player, KnowledgeSeries.SEHNENWERK);
        // Wheat serves only as the single input; the recipe's id is minecraft:bow, the id whose
        // gate and rule decide the quality.
        var anyInput = Optional.of(Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(Items.WHEAT))));
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(new RecipeHolder<>(
                ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace("bow")),
                new ShapedRecipe("", CraftingBookCategory.EQUIPMENT, 1, 1, List.of(anyInput),
                        new ItemStackTemplate(Items.BOW, 1, DataComponentPatch.EMPTY))))));

        // The inventory's grid finds the recipe and sets the result the guarded slot shows.
        player.inventoryMenu.getSlot(1).set(new ItemStack(Items.WHEAT));
        // The result is read from the slot without being taken, so tier and quality must already
        // be set on the stack the slot shows.
        var delivered = player.inventoryMenu.getResultSlot().getItem();

        assertEquals(Items.BOW, delivered.getItem());
        // Tier and quality are separate components, one from dtccore's registry and one from this
        // mod's, and both must read 2.
        assertEquals(2, delivered.get(de.ixvenia.dtccore.registry.ModDataComponents.TOOL_TIER.get()));
        assertEquals(2, delivered.get(ModDataComponents.EQUIPMENT_QUALITY.get()));
    }
}
