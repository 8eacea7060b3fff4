// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.Identifier;

/**
 * Types here join no registry, unlike the game, which registers each recipe type.
 */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = named("minecraft:crafting");
    RecipeType<SmeltingRecipe> SMELTING = named("minecraft:smelting");
    RecipeType<BlastingRecipe> BLASTING = named("minecraft:blasting");
    RecipeType<SmokingRecipe> SMOKING = named("minecraft:smoking");
    RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = named("minecraft:campfire_cooking");
    RecipeType<StonecutterRecipe> STONECUTTING = named("minecraft:stonecutting");

    static <T extends Recipe<?>> RecipeType<T> simple(Identifier name) {
        return named(String.valueOf(name));
    }

    private static <T extends Recipe<?>> RecipeType<T> named(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
