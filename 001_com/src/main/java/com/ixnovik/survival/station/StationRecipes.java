/*
 * Turns recipes into uniform View records that hold an id, sized inputs, a result and a time, for
 * listing, lookup and network transfer. Station recipes map directly. Blasting recipes are
 * accepted only for the forge, using a sample input to compute their result. list sorts and caps
 * the catalogue for one station kind. write and read must stay field-for-field symmetric, because
 * the buffer carries no field tags.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.registry.ModRecipes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import de.calsator.neofab.neoforge.common.crafting.SizedIngredient;

/** Bounded recipe views over station recipes and, for the forge, vanilla blasting recipes. */
public final class StationRecipes {
    /**
     * Upper bound on list's output; the direct station recipes come first, so any blasting recipes
     * past the limit are the first to be dropped.
     */
    private static final int MAX_VIEWS = 512;

    private StationRecipes() {}

    /** One recipe input with the item count it requires. */
    public record Input(Ingredient ingredient, int count) {}

    /**
     * Immutable description of one craft; time is in ticks, and for blasting it is at least 80
     * (see view).
     */
    public record View(Identifier id, List<Input> inputs, ItemStack result, int time) {
        public ResourceKey<Recipe<?>> key() {
            return ResourceKey.create(Registries.RECIPE, id);
        }

        /**
         * Picks the first item an ingredient can match, for display or as a sample input; an
         * ingredient with no items yields EMPTY.
         */
        public static ItemStack icon(Ingredient ingredient) {
            Stream<Holder<Item>> items = ingredient.isCustom()
                    ? ingredient.items()
                    : ingredient.getValues().stream();
            return items.findFirst().map(ItemStack::new).orElse(ItemStack.EMPTY);
        }

        /**
         * Wire order is id, input count, then each ingredient followed by its count, then result,
         * then time; read consumes exactly this order.
         */
        public static void write(RegistryFriendlyByteBuf buffer, View view) {
            Identifier.STREAM_CODEC.encode(buffer, view.id);
            buffer.writeVarInt(view.inputs.size());
            for (Input input : view.inputs) {
                Ingredient.CONTENTS_STREAM_CODEC.encode(buffer, input.ingredient());
                buffer.writeVarInt(input.count());
            }
            ItemStack.STREAM_CODEC.encode(buffer, view.result);
            buffer.writeVarInt(view.time);
        }

        public static View read(RegistryFriendlyByteBuf buffer) {
            Identifier id = Identifier.STREAM_CODEC.decode(buffer);
            // At most nine inputs are decoded, the same limit that StationStackPlan.pay accepts.
            int inputs = Math.min(buffer.readVarInt(), 9);
            List<Input> values = new ArrayList<>(inputs);
            for (int index = 0; index < inputs; index++) {
                values.add(new Input(Ingredient.CONTENTS_STREAM_CODEC.decode(buffer), buffer.readVarInt()));
            }
            return new View(id, values, ItemStack.STREAM_CODEC.decode(buffer), buffer.readVarInt());
        }
    }

    public static List<View> list(ServerLevel level, StationKind kind) {
        RecipeMap map = level.getServer().getRecipeManager().recipeMap();
        List<View> direct = new ArrayList<>();
        // The double cast only widens the element type so the loop matches the blasting loop
        // below; holders that view cannot represent are skipped.
        for (RecipeHolder<?> holder : (Collection<RecipeHolder<?>>) (Collection<?>) map.byType(type(kind))) {
            View view = view(holder);
            if (view != null) direct.add(view);
        }
        List<View> blast = new ArrayList<>();
        // Vanilla blasting recipes are appended only for the forge, and are sorted separately so
        // they always follow the mod's own forge recipes.
        if (kind == StationKind.FORGE) {
            for (RecipeHolder<?> holder : map.byType(RecipeType.BLASTING)) {
                View view = view(holder);
                if (view != null) blast.add(view);
            }
        }
        // Sorted by the result's display name, with the id breaking ties, so the order is the same
        // across calls for equal display names.
        Comparator<View> order = Comparator.comparing((View view) -> view.result().getHoverName().getString())
                .thenComparing(view -> view.id().toString());
        direct.sort(order);
        blast.sort(order);
        direct.addAll(blast);
        // Trims to MAX_VIEWS; for example 600 direct recipes leave no room for any blasting ones.
        if (direct.size() > MAX_VIEWS) {
            direct = List.copyOf(direct.subList(0, MAX_VIEWS));
        }
        return List.copyOf(direct);
    }

    /**
     * Returns null for recipes of other types or ones whose result is empty, so callers always
     * filter nulls.
     */
    public static View view(RecipeHolder<?> holder) {
        if (holder.value() instanceof StationRecipe recipe) {
            List<Input> inputs = new ArrayList<>();
            for (SizedIngredient input : recipe.ingredients()) inputs.add(new Input(input.ingredient(), input.count()));
            ItemStack result = recipe.result().create();
            if (result.isEmpty()) return null;
            return new View(holder.id().identifier(), inputs, result, recipe.time());
        }
        if (holder.value() instanceof BlastingRecipe blast) {
            // Blasting results are computed by assembling against the first matching item, so an
            // ingredient with no items cannot be shown.
            ItemStack sample = View.icon(blast.input());
            if (sample.isEmpty()) return null;
            ItemStack result = blast.assemble(new SingleRecipeInput(sample));
            if (result.isEmpty()) return null;
            // Cooking time is raised to at least 80 ticks; a 50-tick blasting recipe is quoted as
            // 80.
            int time = Math.max(80, blast.cookingTime());
            return new View(holder.id().identifier(), List.of(new Input(blast.input(), 1)), result, time);
        }
        return null;
    }

    public static RecipeType type(StationKind kind) {
        return switch (kind) {
            case FORGE -> ModRecipes.FORGE.get();
            case CHEMISTRY -> ModRecipes.CHEMISTRY.get();
            case CEMENT_MIXER -> ModRecipes.CEMENT_MIXER.get();
        };
    }

    static boolean supports(RecipeHolder<?> holder, StationKind kind) {
        if (holder.value() instanceof StationRecipe recipe) return recipe.kind() == kind;
        // The exact class comparison rejects subclasses of BlastingRecipe, so only plain blasting
        // recipes count for the forge.
        return kind == StationKind.FORGE && holder.value().getClass() == BlastingRecipe.class;
    }

    /**
     * Compares every field of two views, with item stacks compared by ItemStack.matches, to tell
     * whether a recipe is unchanged since it was shown.
     */
    static boolean sameTerms(View left, View right) {
        return left.id().equals(right.id())
                && left.time() == right.time()
                && ItemStack.matches(left.result(), right.result())
                && left.inputs().equals(right.inputs());
    }

    /**
     * Empty when the key is unknown or the recipe cannot be turned into a view.
     */
    public static Optional<View> find(ServerLevel level, ResourceKey<Recipe<?>> key) {
        return level.getServer().getRecipeManager().byKey(key).map(StationRecipes::view);
    }
}
