// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Holds a crafting result and the recipe that made it. */
public class ResultContainer implements Container, RecipeCraftingHolder {
    private ItemStack item = ItemStack.EMPTY;
    private RecipeHolder<?> recipeUsed;

    @Override
    public int getContainerSize() {
        return 1;
    }

    public boolean isEmpty() {
        return item.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return item;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = item;
        item = ItemStack.EMPTY;
        return removed;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        item = stack;
    }

    @Override
    public void setChanged() {
    }

    public void clearContent() {
        item = ItemStack.EMPTY;
    }

    @Override
    public void setRecipeUsed(RecipeHolder<?> recipe) {
        this.recipeUsed = recipe;
    }

    @Override
    public RecipeHolder<?> getRecipeUsed() {
        return recipeUsed;
    }
}
