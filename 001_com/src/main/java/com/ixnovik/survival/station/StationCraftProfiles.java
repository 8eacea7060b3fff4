/*
 * Holds a fixed table of expected recipe shapes, keyed by recipe id, and checks whether a loaded
 * station recipe reduces to exactly that shape. describe turns a recipe view into a Form that uses
 * string ingredient keys, the result's item id, the result count and the time. matches then needs
 * three things: a StationRecipe value, an id that is in the table, and a described Form equal to
 * the stored one by record equality. A custom ingredient, a multi-item direct set, an unregistered
 * item or a result with extra data yields no Form, so the recipe never matches.
 */
package com.ixnovik.survival.station;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

final class StationCraftProfiles {
    /**
     * Map.ofEntries rejects duplicate ids when the class initializes. Inputs compare as ordered
     * lists, so each entry's input order must be the same as the order the recipe view yields.
     */
    private static final Map<String, Form> FORMS = Map.ofEntries(
        Map.entry("b7_survival:forge/forged_steel_from_iron", new Form(
            StationKind.FORGE,
            List.of(new Input("minecraft:iron_ingot", 2), new Input("#minecraft:coals", 1)),
            "b7_survival:forged_steel",
            1,
            400
        )),
        Map.entry("b7_survival:forge/forged_steel_from_nuggets", new Form(
            StationKind.FORGE,
            List.of(new Input("minecraft:iron_nugget", 18), new Input("#minecraft:coals", 2)),
            "b7_survival:forged_steel",
            1,
            500
        )),
        Map.entry("b7_survival:chemistry/glue_from_bones", new Form(
            StationKind.CHEMISTRY,
            List.of(new Input("minecraft:bone", 3), new Input("minecraft:sugar", 1)),
            "minecraft:slime_ball",
            1,
            260
        )),
        Map.entry("b7_survival:chemistry/gunpowder_basic", new Form(
            StationKind.CHEMISTRY,
            List.of(new Input("#minecraft:coals", 2), new Input("minecraft:bone_meal", 4)),
            "minecraft:gunpowder",
            1,
            300
        ))
    );

    private StationCraftProfiles() {
    }

    static boolean known(String recipeId) {
        return FORMS.containsKey(recipeId);
    }

    static boolean formMatches(String recipeId, Form form) {
        // An unknown id gives null from get, and form.equals(null) is false, so unknown ids never
        // match; form itself must be non-null.
        return form.equals(FORMS.get(recipeId));
    }

    static boolean matches(StationKind kind, RecipeHolder<?> holder, StationRecipes.View view) {
        return holder.value() instanceof StationRecipe
            && known(view.id().toString())
            && describe(kind, view).filter(form -> formMatches(view.id().toString(), form)).isPresent();
    }

    static Optional<Form> describe(StationKind kind, StationRecipes.View view) {
        List<Input> inputs = new ArrayList<>();
        for (StationRecipes.Input input : view.inputs()) {
            Ingredient ingredient = input.ingredient();
            if (ingredient.isCustom()) return Optional.empty();
            HolderSet<Item> options = ingredient.getValues();
            String key;
            // A tag-backed set becomes "#" plus the tag location, which is the form of the
            // "#minecraft:coals" entries above.
            if (options.unwrapKey().isPresent()) {
                key = "#" + options.unwrapKey().orElseThrow().location();
            } else {
                // A direct set must hold exactly one item; a set of only iron_ingot gives the key
                // "minecraft:iron_ingot".
                if (options.size() != 1) return Optional.empty();
                Optional<ResourceKey<Item>> item = options.get(0).unwrapKey();
                if (item.isEmpty()) return Optional.empty();
                key = item.orElseThrow().identifier().toString();
            }
            inputs.add(new Input(key, input.count()));
        }
        ItemStack result = view.result();
        // The result is compared with a fresh stack of the same item and count, so a result that
        // carries extra components is not described.
        if (!ItemStack.matches(result, new ItemStack(result.getItem(), result.getCount()))) return Optional.empty();
        return Optional.of(new Form(kind, inputs, BuiltInRegistries.ITEM.getKey(result.getItem()).toString(), result.getCount(), view.time()));
    }

    record Form(StationKind kind, List<Input> inputs, String output, int count, int time) {
        Form(StationKind kind, List<Input> inputs, String output, int count, int time) {
            // Copying into an immutable list keeps stored Forms from changing, so equality stays
            // stable; List.copyOf also rejects null inputs.
            inputs = List.copyOf(inputs);
            this.kind = kind;
            this.inputs = inputs;
            this.output = output;
            this.count = count;
            this.time = time;
        }
    }
    record Input(String ingredient, int count) {
    }
}
