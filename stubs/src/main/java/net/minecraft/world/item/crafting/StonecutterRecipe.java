// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

/**
 * Unlike the game, this stonecutting recipe gives no serializer, book category or placement info
 * built from its input.
 */
public class StonecutterRecipe implements Recipe<SingleRecipeInput> {
    private final String group;
    private final Ingredient input;
    private final ItemStackTemplate result;

    public StonecutterRecipe(String group, Ingredient input, ItemStackTemplate result) {
        this.group = group;
        this.input = input;
        this.result = result;
    }

    public Ingredient input() {
        return input;
    }

    public ItemStackTemplate result() {
        return result;
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return this.input.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input) {
        return result.create();
    }

    @Override
    public RecipeSerializer<StonecutterRecipe> getSerializer() {
        return null;
    }

    @Override
    public RecipeType<StonecutterRecipe> getType() {
        return RecipeType.STONECUTTING;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return null;
    }
}
