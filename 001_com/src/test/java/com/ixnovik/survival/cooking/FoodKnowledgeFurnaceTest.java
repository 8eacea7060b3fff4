/*
 * Checks that each way of moving items into a furnace's input slot obeys a food-knowledge gate:
 * recipe book placement, shift click, placing the carried stack, hotbar swap, drag and bundle
 * emptying. Each test gets a new Programm, a cook, a furnace whose server holds only the GATED
 * recipe, and a FurnaceMenu over both, which is made the cook's open menu before the test body
 * runs. Every test makes one move without knowledge and checks that furnace slot 0 stays empty,
 * then calls knowing and repeats the same move, which must now reach the input.
 */
package com.ixnovik.survival.cooking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FoodKnowledgeFurnaceTest {
    /** Bowl to stew, under the food-knowledge gate of cooked beef. */
    private static final RecipeHolder<SmeltingRecipe> GATED = new RecipeHolder<>(
            ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:cooked_beef")),
            new SmeltingRecipe("", CookingBookCategory.FOOD, Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(Items.BOWL))),
                    new ItemStackTemplate(Items.MUSHROOM_STEW, 1, DataComponentPatch.EMPTY), 0.35F, 200));

    /** Each test's cook, at a furnace in the world whose one recipe (bowl to stew) stands under a food-knowledge gate. */
    private final Programm programm = new Programm();
    /**
     * Field order matters: cook and furnace need programm, and menu needs both of them.
     */
    private final ServerPlayer cook = programm.beitreten("cook");
    private final FurnaceBlockEntity furnace = gatedFurnace(programm);
    /**
     * Container id 1, with four data slots for the progress values a furnace menu tracks.
     */
    private final FurnaceMenu menu = new FurnaceMenu(1, cook.getInventory(), furnace, new SimpleContainerData(4));

    @BeforeEach
    void openTheFurnace() {
        // Making the menu the cook's open container lets the click and placement code act on this
        // menu.
        cook.containerMenu = menu;
    }

    @Test
    void theRecipeBookFillsAFurnaceWithAGatedFoodOnlyForACookWhoKnowsIt() {
        // Three bowls in hotbar slot 0 are the source the recipe book draws from.
        cook.getInventory().setItem(0, new ItemStack(Items.BOWL, 3));

        // The first flag asks for the most items the recipe book can place; the second leaves
        // creative mode off.
        menu.handlePlacement(true, false, GATED, programm.level, cook.getInventory());
        // Without knowledge nothing moves: the 3 bowls stay in the inventory.
        assertEquals(3, cook.getInventory().getItem(0).getCount());
        assertTrue(furnace.getItem(0).isEmpty());
        knowing(cook);
        menu.handlePlacement(true, false, GATED, programm.level, cook.getInventory());
        assertTrue(cook.getInventory().getItem(0).isEmpty());
        // With knowledge the recipe book moves all 3 bowls into the input.
        assertEquals(3, furnace.getItem(0).getCount());
    }

    @Test
    void aShiftClickMovesGatedFoodIntoTheFurnaceOnlyForACookWhoKnowsIt() {
        cook.getInventory().setItem(0, new ItemStack(Items.BOWL, 3));

        // Hotbar slot 0 is menu slot 30; without the knowledge the bowls stay where they are.
        menu.clicked(30, 0, ContainerInput.QUICK_MOVE, cook);
        assertEquals(3, cook.getInventory().getItem(0).getCount());
        assertTrue(furnace.getItem(0).isEmpty());
        knowing(cook);
        menu.clicked(30, 0, ContainerInput.QUICK_MOVE, cook);
        assertTrue(cook.getInventory().getItem(0).isEmpty());
        assertEquals(3, furnace.getItem(0).getCount());
    }

    @Test
    void aCarriedGatedFoodIsPlacedIntoTheFurnaceOnlyForACookWhoKnowsIt() {
        menu.setCarried(new ItemStack(Items.BOWL, 3));

        // Slot 0 is the furnace input, and a left click there puts the whole carried stack down.
        menu.clicked(0, 0, ContainerInput.PICKUP, cook);
        // Refused: all 3 bowls stay on the cursor.
        assertEquals(3, menu.getCarried().getCount());
        assertTrue(furnace.getItem(0).isEmpty());
        knowing(cook);
        menu.clicked(0, 0, ContainerInput.PICKUP, cook);
        assertTrue(menu.getCarried().isEmpty());
        assertEquals(3, furnace.getItem(0).getCount());
    }

    @Test
    void aHotbarSwapPutsGatedFoodIntoTheFurnaceOnlyForACookWhoKnowsIt() {
        cook.getInventory().setItem(4, new ItemStack(Items.BOWL, 3));

        // SWAP with button 4 exchanges the furnace input with hotbar slot 4, where the bowls sit.
        menu.clicked(0, 4, ContainerInput.SWAP, cook);
        assertEquals(3, cook.getInventory().getItem(4).getCount());
        assertTrue(furnace.getItem(0).isEmpty());
        knowing(cook);
        menu.clicked(0, 4, ContainerInput.SWAP, cook);
        assertTrue(cook.getInventory().getItem(4).isEmpty());
        assertEquals(3, furnace.getItem(0).getCount());
    }

    @Test
    void aDragSpreadsGatedFoodIntoTheFurnaceOnlyForACookWhoKnowsIt() {
        menu.setCarried(new ItemStack(Items.BOWL, 4));

        // Over the input (slot 0) and the first inventory slot (slot 3): the input's share goes back to the cursor.
        drag(menu, cook);
        assertTrue(furnace.getItem(0).isEmpty());
        // Without knowledge 4 bowls split 2 and 2; the input's 2 go back to the cursor.
        assertEquals(2, menu.getCarried().getCount());
        // Menu slot 3, the first inventory slot, is inventory index 9, which keeps its 2 bowls.
        assertEquals(2, cook.getInventory().getItem(9).getCount());
        knowing(cook);
        drag(menu, cook);
        // The second drag spreads the 2 carried bowls one to each slot, so the input gets 1 and
        // the cursor ends empty.
        assertEquals(1, furnace.getItem(0).getCount());
        assertTrue(menu.getCarried().isEmpty());
    }

    @Test
    void aBundleEmptiesGatedFoodIntoTheFurnaceOnlyForACookWhoKnowsIt() {
        var bundle = new ItemStack(Items.BUNDLE);
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(new ItemStack(Items.BOWL, 3))));
        menu.setCarried(bundle);

        // A right click with a bundle on the cursor over the input empties the bundle into that
        // slot.
        menu.clicked(0, 1, ContainerInput.PICKUP, cook);
        assertTrue(furnace.getItem(0).isEmpty());
        // Refused: the bundle still holds its one stack of bowls.
        assertEquals(1, bundle.get(DataComponents.BUNDLE_CONTENTS).size());
        knowing(cook);
        menu.clicked(0, 1, ContainerInput.PICKUP, cook);
        // With knowledge all 3 bowls leave the bundle for the input.
        assertEquals(3, furnace.getItem(0).getCount());
        assertTrue(bundle.get(DataComponents.BUNDLE_CONTENTS).isEmpty());
    }

    /** An even drag of the carried stack over the furnace's input and the first inventory slot. */
    private static void drag(FurnaceMenu menu, ServerPlayer cook) {
        // Slot -999 with button 0 starts an even-split drag, button 1 adds each slot in turn, and
        // -999 with button 2 ends the drag and spreads the stack.
        menu.clicked(-999, 0, ContainerInput.QUICK_CRAFT, cook);
        menu.clicked(0, 1, ContainerInput.QUICK_CRAFT, cook);
        menu.clicked(3, 1, ContainerInput.QUICK_CRAFT, cook);
        menu.clicked(-999, 2, ContainerInput.QUICK_CRAFT, cook);
    }

    private static FurnaceBlockEntity gatedFurnace(Programm programm) {
        // The server's recipes become GATED alone, before the furnace is placed.
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(GATED)));
        var pos = new BlockPos(2, 64, 0);
        programm.level.setBlock(pos, Blocks.FURNACE.defaultBlockState(), 3);
        var furnace = new FurnaceBlockEntity(null, pos, Blocks.FURNACE.defaultBlockState());
        // The test builds the furnace entity itself and registers it, so it holds the same
        // instance the level has.
        programm.level.setBlockEntity(furnace);
        return furnace;
    }

    private static void knowing(ServerPlayer cook) {
        var knowledge = KnowledgeData.empty();
        // Ten VORRAT entries, the amount these tests treat as knowing the gated food.
        for (int i = 0; i < 10; i++) knowledge = knowledge.addOne(KnowledgeSeries.VORRAT);
        cook.setData(ModAttachments.KNOWLEDGE.get(), knowledge);
    }
}
