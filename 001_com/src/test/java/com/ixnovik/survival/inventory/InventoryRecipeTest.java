/*
 * Tests how the character menu handles recipes: which crafting recipes a newly joined player's
 * recipe book receives, that a gated recipe requested through InventoryRecipeCraftPayload is
 * refused with the UNAVAILABLE message and leaves its ingredients untouched, and that a
 * shift-clicked result that fits only in part spills the rest as item entities. Each test builds
 * its own Programm and replaces the server's recipes with a RecipeMap of hand-made RecipeHolders.
 * It then takes a player from beitreten and, where a menu is needed, opens it with
 * OpenCharacterPayload followed by one tick. The four private helpers build those recipes, keys,
 * single-item ingredients and one-item result templates.
 */
package com.ixnovik.survival.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.menu.DTCCharacterMenu;
import com.ixnovik.survival.network.InventoryRecipeCraftPayload;
import com.ixnovik.survival.network.OpenCharacterPayload;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;

import org.junit.jupiter.api.Test;

/** Recipes from the character menu: the starter recipes at login and direct crafting. */
class InventoryRecipeTest {
    @Test
    void loggingInAwardsTheStarterCraftingRecipesThatTheServerHas() {
        var programm = new Programm();
        // The two recipes differ in kind, one shapeless crafting recipe of four iron ingots and
        // one smelting recipe, and only the crafting one is expected in the recipe book.
        var frame = crafting("b7_core:construction_frame", Items.IRON_INGOT, 4);
        var cobble = new RecipeHolder<>(key("b7_core:cobblestone_from_loose_stones"), new SmeltingRecipe("",
                CookingBookCategory.MISC, ingredient(Items.IRON_NUGGET), template(Items.IRON_INGOT), 0.1F, 200));
        // The recipes are replaced before beitreten, so the recipe book the player gets on joining
        // can only draw on these two.
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(frame, cobble)));

        var player = programm.beitreten("newcomer");

        assertTrue(player.getRecipeBook().contains(frame.id()));
        assertFalse(player.getRecipeBook().contains(cobble.id()));
    }

    @Test
    void aRecipeTheKnowledgeGateTiesToTheFurnaceIsNotCraftedInTheInventory() {
        var programm = new Programm();
        // The player is given exactly the four stonecutters this recipe needs, so an UNAVAILABLE
        // answer cannot come from missing materials and must come from the recipe's id.
        var beef = crafting("minecraft:cooked_beef", Items.STONECUTTER, 4);
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(beef)));
        var player = programm.beitreten("cook");
        // Inventory index 9 holds the ingredients, and its count of 4 is checked again at the end
        // to show that nothing was consumed.
        player.getInventory().setItem(9, new ItemStack(Items.STONECUTTER, 4));
        ServerPlayNetworking.receive(player, new OpenCharacterPayload());
        programm.ticks(1);
        var menu = assertInstanceOf(DTCCharacterMenu.class, player.containerMenu);

        // menu.containerId ties the request to the DTCCharacterMenu opened just above, and the
        // recipe is named by its identifier.
        ServerPlayNetworking.receive(player, new InventoryRecipeCraftPayload(menu.containerId, -1,
                Optional.of(beef.id().identifier())));
        programm.ticks(1);

        // The refusal is read from the last system message, whose translatable key must be
        // UNAVAILABLE's key.
        assertEquals(InventoryRecipeCraftService.Result.UNAVAILABLE.translationKey(),
                ((TranslatableContents) player.systemMessages().getLast().getContents()).getKey());
        assertEquals(4, player.getInventory().getItem(9).getCount());
    }

    /** Vanilla's crafting menus drop what a shift-clicked result leaves over when the inventory holds only part of it. */
    @Test
    void aShiftClickedResultThatFitsOnlyInPartDropsTheRestAtThePlayer() {
        var programm = new Programm();
        // A single 1x1 shaped recipe turns one iron ingot into nine iron nuggets.
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(new RecipeHolder<>(key("minecraft:iron_nugget"),
                new ShapedRecipe("", CraftingBookCategory.MISC, 1, 1, List.of(Optional.of(ingredient(Items.IRON_INGOT))),
                        new ItemStackTemplate(Items.IRON_NUGGET, 9, DataComponentPatch.EMPTY))))));
        var player = programm.beitreten("smith");
        ServerPlayNetworking.receive(player, new OpenCharacterPayload());
        programm.ticks(1);
        var menu = player.containerMenu;
        // Inventory, pockets and hotbar full of coal, but for 4 more nuggets.
        for (int slot = DTCCharacterMenu.PLAYER_MAIN_START; slot < DTCCharacterMenu.HOTBAR_END; slot++) {
            menu.getSlot(slot).set(new ItemStack(Items.COAL, 64));
        }
        // Every other slot is full of coal, and this slot has room for 4 more nuggets, so of the
        // nine crafted, 4 fit and 9 − 4 = 5 must drop, which is the total checked below.
        menu.getSlot(DTCCharacterMenu.PLAYER_MAIN_START).set(new ItemStack(Items.IRON_NUGGET, 60));

        // The ingot goes into menu slot 1, and QUICK_MOVE on slot 0, the result slot, is the
        // shift-click.
        menu.getSlot(1).set(new ItemStack(Items.IRON_INGOT));
        menu.clicked(0, 0, ContainerInput.QUICK_MOVE, player);

        // The partly filled nugget stack must be topped up to exactly 64 before anything is
        // dropped.
        assertEquals(64, menu.getSlot(DTCCharacterMenu.PLAYER_MAIN_START).getItem().getCount());
        // Dropped nuggets are summed over all item entities within 2 blocks of the player's box,
        // so the check still totals 5 if the drop is split across several entities.
        assertEquals(5, programm.level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(2.0)).stream()
                .filter(item -> item.getItem().is(Items.IRON_NUGGET)).mapToInt(item -> item.getItem().getCount()).sum());
    }

    /**
     * Builds a shapeless recipe of count copies of material that always yields one compass; only
     * the id and the ingredients vary between callers.
     */
    private static RecipeHolder<?> crafting(String id, Item material, int count) {
        return new RecipeHolder<>(key(id), new ShapelessRecipe("", CraftingBookCategory.MISC, template(Items.COMPASS),
                Collections.nCopies(count, ingredient(material))));
    }

    /**
     * Turns id into a key in the recipe registry; Identifier.parse falls back to the minecraft
     * namespace when id has none.
     */
    private static ResourceKey<Recipe<?>> key(String id) {
        return ResourceKey.create(Registries.RECIPE, Identifier.parse(id));
    }

    /**
     * Wraps the item in a direct holder set so that the ingredient accepts that item alone.
     */
    private static Ingredient ingredient(Item item) {
        return Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(item)));
    }

    /**
     * A result template of one item with an empty component patch.
     */
    private static ItemStackTemplate template(Item item) {
        return new ItemStackTemplate(item, 1, DataComponentPatch.EMPTY);
    }
}
