// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }

    CraftingBookCategory category();

    default ItemStack[] remainingItems(CraftingInput input) {
        ItemStack[] remaining = new ItemStack[input.size()];
        java.util.Arrays.fill(remaining, ItemStack.EMPTY);
        return remaining;
    }
}
