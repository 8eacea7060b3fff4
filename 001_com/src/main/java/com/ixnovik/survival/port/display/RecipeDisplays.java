/*
 * Converts server recipes into RecipeDisplayEntry values for the client. entries chooses a
 * RecipeDisplay by recipe class and turns each Ingredient into a SlotDisplay. Separately, it
 * collects the non-empty ingredients as crafting requirements. Both steps share the smithing
 * helper, which reads smithing inputs by encoding the recipe to JSON with registry-aware ops and
 * parsing the template, base and addition fields back. A recipe that is special, of an unhandled
 * type, or whose smithing JSON cannot be read produces no entry.
 */
package com.ixnovik.survival.port.display;

import com.ixnovik.survival.registry.ModItems;
import com.ixnovik.survival.station.StationRecipe;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.crafting.SmithingTrimRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import de.calsator.neofab.neoforge.common.crafting.SizedIngredient;

/** Static helpers that build recipe displays and crafting requirements. */
public final class RecipeDisplays {
    private RecipeDisplays() {
    }

    /**
     * Pushes zero or one entry into the consumer, in the order entries returns them.
     */
    public static void listDisplaysForRecipe(RecipeHolder<?> recipe, HolderLookup.Provider registries,
            Consumer<RecipeDisplayEntry> result) {
        for (RecipeDisplayEntry entry : entries(recipe, registries)) {
            result.accept(entry);
        }
    }

    public static List<RecipeDisplayEntry> entries(RecipeHolder<?> recipe, HolderLookup.Provider registries) {
        Recipe<?> value = recipe.value();
        // Special recipes are skipped before any display work is done.
        if (value.isSpecial()) {
            return List.of();
        }
        RecipeDisplay display = display(value, registries);
        // Null covers unsupported recipe types and smithing recipes whose JSON could not be read.
        if (display == null) {
            return List.of();
        }
        return List.of(new RecipeDisplayEntry(recipe.id(), display, craftingRequirements(value, registries)));
    }

    // ---- ingredient → SlotDisplay ----

    public static SlotDisplay display(Ingredient ingredient) {
        // Null and empty ingredients both map to the shared Empty slot, so callers can pass a
        // missing ingredient directly.
        if (ingredient == null || ingredient.isEmpty()) {
            return SlotDisplay.Empty.INSTANCE;
        }
        // Custom ingredients skip the value inspection below and become a Composite with one slot
        // per listed item.
        if (ingredient.isCustom()) {
            List<SlotDisplay> list = new ArrayList<>();
            for (ItemStack stack : ingredient.getItems()) {
                list.add(displayForSingleItem(stack.getItem()));
            }
            return new SlotDisplay.Composite(list);
        }
        Ingredient.Value[] values = ingredient.getValues();
        // A lone tag value stays a single tag slot. For example, one tag gives a TagSlotDisplay,
        // while one item plus one tag gives a Composite of an item slot and a tag slot, in value
        // order.
        if (values.length == 1 && values[0] instanceof Ingredient.TagValue tagValue) {
            return new SlotDisplay.TagSlotDisplay(tagValue.tag());
        }
        List<SlotDisplay> tagOrItems = new ArrayList<>();
        for (Ingredient.Value value : values) {
            if (value instanceof Ingredient.TagValue tagValue) {
                tagOrItems.add(new SlotDisplay.TagSlotDisplay(tagValue.tag()));
            } else {
                // A non-tag value may list several stacks. Each becomes its own slot, keeping only
                // the item and dropping the count and components.
                for (ItemStack stack : value.getItems()) {
                    tagOrItems.add(displayForSingleItem(stack.getItem()));
                }
            }
        }
        return new SlotDisplay.Composite(tagOrItems);
    }

    public static SlotDisplay optionalDisplay(Optional<Ingredient> ingredient) {
        return ingredient.map(RecipeDisplays::display).orElse(SlotDisplay.Empty.INSTANCE);
    }

    private static SlotDisplay displayForSingleItem(Item item) {
        SlotDisplay.ItemSlotDisplay itemSlot = new SlotDisplay.ItemSlotDisplay(item);
        // A fresh single-item stack is used to query the crafting remainder. When the remainder is
        // non-empty, the item slot is wrapped together with the remainder stack.
        ItemStack remainder = new ItemStack(item).getCraftingRemainingItem();
        return remainder.isEmpty() ? itemSlot
                : new SlotDisplay.WithRemainder(itemSlot, new SlotDisplay.ItemStackSlotDisplay(remainder));
    }

    // ---- recipe → RecipeDisplay ----

    private static RecipeDisplay display(Recipe<?> value, HolderLookup.Provider registries) {
        if (value instanceof ShapedRecipe shaped) {
            // Ingredient order is kept as getIngredients returns it, and width and height are sent
            // alongside the list.
            List<SlotDisplay> ingredients = shaped.getIngredients().stream().map(RecipeDisplays::display).toList();
            return new ShapedCraftingRecipeDisplay(shaped.getWidth(), shaped.getHeight(), ingredients,
                    result(value, registries), new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE));
        }
        if (value instanceof ShapelessRecipe shapeless) {
            List<SlotDisplay> ingredients = shapeless.getIngredients().stream().map(RecipeDisplays::display).toList();
            return new ShapelessCraftingRecipeDisplay(ingredients, result(value, registries),
                    new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE));
        }
        if (value instanceof AbstractCookingRecipe cooking) {
            return new FurnaceRecipeDisplay(
                    display(cooking.getIngredients().isEmpty() ? Ingredient.EMPTY : cooking.getIngredients().get(0)),
                    SlotDisplay.AnyFuel.INSTANCE, result(value, registries),
                    new SlotDisplay.ItemSlotDisplay(furnaceIcon(cooking.getType())),
                    cooking.getCookingTime(), cooking.getExperience());
        }
        if (value instanceof StonecutterRecipe stonecutter) {
            return new StonecutterRecipeDisplay(
                    display(stonecutter.getIngredients().isEmpty() ? Ingredient.EMPTY : stonecutter.getIngredients().get(0)),
                    result(value, registries), new SlotDisplay.ItemSlotDisplay(Items.STONECUTTER));
        }
        if (value instanceof SmithingTransformRecipe transform) {
            // Null here means the smithing JSON could not be read, so the recipe gets no entry.
            Smithing smithing = smithing((Recipe<?>) transform, registries);
            if (smithing == null) {
                return null;
            }
            return new SmithingRecipeDisplay(display(smithing.template), display(smithing.base),
                    display(smithing.addition), result(value, registries),
                    new SlotDisplay.ItemSlotDisplay(Items.SMITHING_TABLE));
        }
        if (value instanceof SmithingTrimRecipe trim) {
            Smithing smithing = smithing((Recipe<?>) trim, registries);
            if (smithing == null) {
                return null;
            }
            // Each slot is built once and reused both for the inputs and for the demo result.
            SlotDisplay base = display(smithing.base);
            SlotDisplay addition = display(smithing.addition);
            SlotDisplay template = display(smithing.template);
            // The demo slot takes base, addition, template, which differs from the display's
            // template, base, addition order.
            return new SmithingRecipeDisplay(template, base, addition,
                    new SlotDisplay.SmithingTrimDemoSlotDisplay(base, addition, template),
                    new SlotDisplay.ItemSlotDisplay(Items.SMITHING_TABLE));
        }
        if (value instanceof StationRecipe station) {
            // Shown as shapeless; each sized ingredient is repeated up to nine times.
            List<SlotDisplay> ingredients = new ArrayList<>();
            for (SizedIngredient ing : station.ingredients()) {
                SlotDisplay disp = display(ing.ingredient());
                // For example, a count of 3 adds three copies, a count of 12 is capped at nine,
                // and zero or a negative count adds none.
                for (int i = 0; i < Math.min(ing.count(), 9); i++) {
                    ingredients.add(disp);
                }
            }
            // The station icon is looked up in ModItems.STATIONS by the recipe's kind.
            return new ShapelessCraftingRecipeDisplay(ingredients, new SlotDisplay.ItemStackSlotDisplay(station.result()),
                    new SlotDisplay.ItemSlotDisplay(ModItems.STATIONS.get(station.kind()).get()));
        }
        return null; // other recipe types get no display
    }

    private static SlotDisplay result(Recipe<?> value, HolderLookup.Provider registries) {
        return new SlotDisplay.ItemStackSlotDisplay(value.getResultItem(registries));
    }

    private static Item furnaceIcon(RecipeType<?> type) {
        if (type == RecipeType.BLASTING) {
            return Items.BLAST_FURNACE;
        }
        if (type == RecipeType.SMOKING) {
            return Items.SMOKER;
        }
        if (type == RecipeType.CAMPFIRE_COOKING) {
            return Items.CAMPFIRE;
        }
        // Plain smelting and any other cooking type fall back to the furnace icon.
        return Items.FURNACE;
    }

    // ---- crafting requirements ----

    private static Optional<List<Ingredient>> craftingRequirements(Recipe<?> value, HolderLookup.Provider registries) {
        // Station recipes report no requirements at all, which is different from an empty list.
        if (value instanceof StationRecipe) {
            return Optional.empty();
        }
        // Smithing inputs come through the JSON route. Empty inputs, such as a missing template
        // key, are dropped, and a read failure yields an absent requirement list.
        if (value instanceof SmithingTransformRecipe || value instanceof SmithingTrimRecipe) {
            Smithing smithing = smithing(value, registries);
            if (smithing == null) {
                return Optional.empty();
            }
            List<Ingredient> out = new ArrayList<>();
            for (Ingredient ingredient : List.of(smithing.template, smithing.base, smithing.addition)) {
                if (!ingredient.isEmpty()) {
                    out.add(ingredient);
                }
            }
            return Optional.of(List.copyOf(out));
        }
        // Every other recipe keeps its non-empty ingredients in order. For example, a list with
        // two empty ingredients and seven filled ones yields seven requirements.
        return Optional.of(value.getIngredients().stream().filter(ingredient -> !ingredient.isEmpty()).toList());
    }

    /**
     * Holds the three smithing inputs; each is Ingredient.EMPTY when its field is missing or
     * cannot be parsed.
     */
    private record Smithing(Ingredient template, Ingredient base, Ingredient addition) {
    }

    /** Reads the smithing ingredients by encoding the recipe to JSON; null if that fails. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Smithing smithing(Recipe<?> recipe, HolderLookup.Provider registries) {
        try {
            // Registry-aware ops let registry-backed fields in the recipe codec encode, and the
            // same ops parse the ingredients back.
            var dynamicOps = registries.createSerializationContext(JsonOps.INSTANCE);
            // A raw Codec is used because the recipe's concrete type is unknown here; codec()
            // turns the serializer's map codec into a plain Codec.
            Codec codec = recipe.getSerializer().codec().codec();
            // getOrThrow turns an encoding error into a RuntimeException, which is caught below
            // and becomes null.
            JsonElement json = (JsonElement) codec.encodeStart(dynamicOps, recipe).getOrThrow();
            // Any JSON result that is not an object is treated as unreadable.
            if (!(json instanceof JsonObject object)) {
                return null;
            }
            return new Smithing(ingredient(object, "template", dynamicOps),
                    ingredient(object, "base", dynamicOps), ingredient(object, "addition", dynamicOps));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Ingredient ingredient(JsonObject object, String key, DynamicOps<JsonElement> ops) {
        JsonElement element = object.get(key);
        if (element == null) {
            return Ingredient.EMPTY;
        }
        // A parse error also becomes EMPTY, so a bad field looks the same as a missing one.
        return Ingredient.CODEC.parse(ops, element).result().orElse(Ingredient.EMPTY);
    }
}
