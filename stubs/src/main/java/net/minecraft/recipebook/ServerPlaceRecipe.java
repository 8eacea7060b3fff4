// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.recipebook;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Places a recipe book recipe's ingredients into a menu's grid: the grid is cleared into the inventory, then each
 *  ingredient (one grid slot each, in the recipe's order) is moved there from the first inventory stack of it; a
 *  recipe the inventory cannot fill leaves its ghost. */
public class ServerPlaceRecipe<R extends Recipe<?>> {

    // The placing state shadowed by b7_survival's furnace recipe placing mixin.
    private final Inventory inventory;
    private final int gridWidth;
    private final int gridHeight;
    private final List<Slot> inputGridSlots;
    private final List<Slot> slotsToClear;
    private final boolean useMaxItems;
    private final boolean isCreative;

    private ServerPlaceRecipe(int gridWidth, int gridHeight, List<Slot> inputGridSlots, List<Slot> slotsToClear,
                              Inventory inventory, boolean useMaxItems, boolean isCreative) {
        this.inventory = inventory;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.inputGridSlots = inputGridSlots;
        this.slotsToClear = slotsToClear;
        this.useMaxItems = useMaxItems;
        this.isCreative = isCreative;
    }

    public static RecipeBookMenu.PostPlaceAction placeRecipe(int gridWidth, int gridHeight, List<Slot> inputGridSlots,
            List<Slot> slotsToClear, Inventory inventory, RecipeHolder<?> recipe, boolean useMaxItems, boolean isCreative) {
        return new ServerPlaceRecipe<>(gridWidth, gridHeight, inputGridSlots, slotsToClear, inventory, useMaxItems, isCreative)
                .tryPlaceRecipe(recipe, new StackedItemContents());
    }

    private RecipeBookMenu.PostPlaceAction tryPlaceRecipe(RecipeHolder<?> recipe, StackedItemContents stacks) {
        clearGrid();
        List<Ingredient> ingredients = recipe.value().placementInfo().ingredients();
        List<Holder<Item>> found = new ArrayList<>();
        for (Ingredient ingredient : ingredients) {
            ingredient.items().filter(item -> inventory.findSlotMatchingCraftingIngredient(item, ItemStack.EMPTY) >= 0)
                    .findFirst().ifPresent(found::add);
        }
        if (ingredients.isEmpty() || found.size() != ingredients.size() || found.size() > inputGridSlots.size()) {
            return isCreative ? RecipeBookMenu.PostPlaceAction.NOTHING : RecipeBookMenu.PostPlaceAction.PLACE_GHOST_RECIPE;
        }
        for (int i = 0; i < found.size(); i++) {
            int index = inventory.findSlotMatchingCraftingIngredient(found.get(i), ItemStack.EMPTY);
            int count = useMaxItems ? inventory.getItem(index).getCount() : 1;
            moveItemToGrid(inputGridSlots.get(i), found.get(i), count);
        }
        inventory.setChanged();
        return RecipeBookMenu.PostPlaceAction.NOTHING;
    }

    /** Puts what lies in the grid back into the inventory. */
    private void clearGrid() {
        for (Slot slot : slotsToClear) {
            if (!slot.hasItem()) continue;
            ItemStack stack = slot.getItem().copy();
            inventory.placeItemBackInInventory(stack);
            slot.set(stack);
        }
    }

    /** Moves up to count of the ingredient from the inventory into the grid slot; returns how many are missing
     *  (-1: none found). */
    private int moveItemToGrid(Slot slot, Holder<Item> ingredient, int count) {
        ItemStack inSlot = slot.getItem();
        int index = inventory.findSlotMatchingCraftingIngredient(ingredient, inSlot);
        if (index == -1) return -1;
        ItemStack source = inventory.getItem(index);
        ItemStack taken;
        if (count < source.getCount()) {
            taken = inventory.removeItem(index, count);
        } else {
            taken = inventory.removeItemNoUpdate(index);
        }
        if (inSlot.isEmpty()) slot.set(taken); else inSlot.grow(taken.getCount());
        return count - taken.getCount();
    }
}
