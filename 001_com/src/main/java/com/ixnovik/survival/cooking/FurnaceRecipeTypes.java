/*
 * Tells which cooking recipe type a furnace-like menu cooks, read from the menu's own menu type:
 * a furnace smelts, a smoker smokes and a blast furnace blasts. Any other menu type gives null.
 * Callers compare the result with the type they expect from the menu's exact class.
 */
package com.ixnovik.survival.cooking;

import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;

import org.jspecify.annotations.Nullable;

public final class FurnaceRecipeTypes {
    private FurnaceRecipeTypes() {
    }

    public static @Nullable RecipeType<? extends AbstractCookingRecipe> fromMenu(AbstractFurnaceMenu menu) {
        MenuType<?> type = menu.getType();
        if (type == MenuType.FURNACE) return RecipeType.SMELTING;
        if (type == MenuType.SMOKER) return RecipeType.SMOKING;
        if (type == MenuType.BLAST_FURNACE) return RecipeType.BLASTING;
        return null;
    }
}
