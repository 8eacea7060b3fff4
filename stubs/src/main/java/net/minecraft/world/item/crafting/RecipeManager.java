// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.level.Level;

/** The server's recipes; keeps the map it was given and numbers the displays of its recipes. */
public class RecipeManager {
    private RecipeMap recipes = RecipeMap.EMPTY;
    private List<ServerDisplayInfo> displays = List.of();
    private Map<ResourceKey<Recipe<?>>, List<ServerDisplayInfo>> displaysByRecipe = Map.of();

    /**
     * Takes the recipes a data load hands over (the stand-in parses no recipe files) and lists each
     * one's displays in turn, numbered, with the recipe's group (one number per group name),
     * category and placeable ingredients.
     */
    public void replaceRecipes(RecipeMap recipes) {
        this.recipes = recipes;
        List<ServerDisplayInfo> all = new ArrayList<>();
        Map<ResourceKey<Recipe<?>>, List<ServerDisplayInfo>> byRecipe = new HashMap<>();
        Map<String, Integer> groups = new HashMap<>();
        for (RecipeHolder<?> holder : recipes.values()) {
            Recipe<?> recipe = holder.value();
            OptionalInt group = recipe.group().isEmpty() ? OptionalInt.empty()
                    : OptionalInt.of(groups.computeIfAbsent(recipe.group(), name -> groups.size()));
            PlacementInfo placement = recipe.placementInfo();
            Optional<List<Ingredient>> requirements = placement == null || placement.isImpossibleToPlace()
                    ? Optional.empty() : Optional.of(placement.ingredients());
            for (RecipeDisplay display : recipe.display()) {
                var info = new ServerDisplayInfo(new RecipeDisplayEntry(new RecipeDisplayId(all.size()), display, group,
                        recipe.recipeBookCategory(), requirements), holder);
                all.add(info);
                byRecipe.computeIfAbsent(holder.id(), id -> new ArrayList<>()).add(info);
            }
        }
        this.displays = List.copyOf(all);
        this.displaysByRecipe = byRecipe;
    }

    public RecipeMap recipeMap() {
        return recipes;
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes.values();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.byKey(key));
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<T> holder : recipes.byType(type)) {
            if (holder.value().matches(input, level)) return Optional.of(holder);
        }
        return Optional.empty();
    }

    public void listDisplaysForRecipe(ResourceKey<Recipe<?>> id, Consumer<RecipeDisplayEntry> output) {
        displaysByRecipe.getOrDefault(id, List.of()).forEach(info -> output.accept(info.display()));
    }

    public ServerDisplayInfo getRecipeFromDisplay(RecipeDisplayId id) {
        return id.index() >= 0 && id.index() < displays.size() ? displays.get(id.index()) : null;
    }

    public interface CachedCheck<I extends RecipeInput, T extends Recipe<I>> {
        Optional<RecipeHolder<T>> getRecipeFor(I input, Level level);
    }

    public record ServerDisplayInfo(RecipeDisplayEntry display, RecipeHolder<?> parent) {
    }
}
