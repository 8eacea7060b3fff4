/*
 * Turns an Ingredient into a list of JSON objects, read from the JsonElement that m_43942_
 * returns. singleTag and singleItem build on that list to recognise an ingredient made of exactly
 * one tag term or exactly one item term. isCustom only negates isVanilla and does not use the JSON
 * form.
 */
package com.ixnovik.survival.port;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Helpers for inspecting an {@link Ingredient} through its JSON form.
 */
public final class Ingredients {

    private Ingredients() {
    }

    /** {@code true} when the ingredient is not a vanilla ingredient. */
    public static boolean isCustom(Ingredient ingredient) {
        return !ingredient.isVanilla();
    }

    /**
     * Returns the underlying ingredient values as a list of JSON objects (one per term of the
     * recipe ingredient).
     */
    public static List<JsonObject> values(Ingredient ingredient) {
        List<JsonObject> result = new ArrayList<>();
        JsonElement element = ingredient.m_43942_();
        // Only an array or an object yields terms; any other element shape leaves the list empty,
        // so both single* helpers then return empty.
        if (element.isJsonArray()) {
            for (JsonElement term : element.getAsJsonArray()) {
                // Non-object entries in an array are dropped silently, so an array of one object
                // plus one primitive still counts as a single term below.
                if (term.isJsonObject()) {
                    result.add(term.getAsJsonObject());
                }
            }
        } else if (element.isJsonObject()) {
            result.add(element.getAsJsonObject());
        }
        return result;
    }

    /** If the ingredient is exactly one entry and it's a tag reference, returns the tag key. */
    public static Optional<TagKey<Item>> singleTag(Ingredient ingredient) {
        List<JsonObject> values = values(ingredient);
        // The same single entry can carry both "tag" and "item", in which case this and singleItem
        // both return a value; a malformed id makes the ResourceLocation constructor throw instead
        // of returning empty.
        if (values.size() == 1 && values.get(0).has("tag")) {
            return Optional.of(TagKey.m_203882_(Registries.f_256913_,
                    new ResourceLocation(values.get(0).get("tag").getAsString())));
        }
        return Optional.empty();
    }

    /** If the ingredient is exactly one entry and it's an item reference, returns the item. */
    public static Optional<Item> singleItem(Ingredient ingredient) {
        List<JsonObject> values = values(ingredient);
        if (values.size() == 1 && values.get(0).has("item")) {
            return Optional.of(BuiltInRegistries.f_257033_.m_7745_(
                    new ResourceLocation(values.get(0).get("item").getAsString())));
        }
        return Optional.empty();
    }
}
