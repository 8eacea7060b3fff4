// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    private final String group;
    private final CookingBookCategory category;
    private final Ingredient input;
    private final ItemStackTemplate result;
    private final float experience;
    private final int cookingTime;

    protected AbstractCookingRecipe(String group, CookingBookCategory category, Ingredient input,
                                    ItemStackTemplate result, float experience, int cookingTime) {
        this.group = group;
        this.category = category;
        this.input = input;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public Ingredient input() {
        return input;
    }

    public CookingBookCategory category() {
        return category;
    }

    public ItemStackTemplate result() {
        return result;
    }

    public float experience() {
        return experience;
    }

    public int cookingTime() {
        return cookingTime;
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
    public RecipeSerializer<? extends AbstractCookingRecipe> getSerializer() {
        // Null in this stub; in the game each cooking recipe type returns its own serializer.
        return null;
    }

    @Override
    public PlacementInfo placementInfo() {
        // its one ingredient, placed into the furnace's input
        return PlacementInfo.create(List.of(input));
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // Null here too, where the game gives each cooking recipe a recipe-book category.
        return null;
    }
}
