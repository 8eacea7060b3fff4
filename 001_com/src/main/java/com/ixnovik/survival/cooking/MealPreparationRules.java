/*
 * The rules MealPreparationRuntime applies to a food placed on a campfire: which raw foods qualify,
 * with the campfire recipe they must cook by and the item it must yield; how much a meal
 * preparation rank shortens the cooking time; and when an insertion counts as one item paid.
 */
package com.ixnovik.survival.cooking;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class MealPreparationRules {
    /** A raw food's campfire recipe id and the id of the item that recipe yields. */
    public record Food(String recipe, String output) {}

    private static final Map<String, Food> FOODS = Map.of(
            "minecraft:beef", cooked("cooked_beef"),
            "minecraft:porkchop", cooked("cooked_porkchop"),
            "minecraft:chicken", cooked("cooked_chicken"),
            "minecraft:mutton", cooked("cooked_mutton"),
            "minecraft:rabbit", cooked("cooked_rabbit"),
            "minecraft:cod", cooked("cooked_cod"),
            "minecraft:salmon", cooked("cooked_salmon"),
            "minecraft:potato", cooked("baked_potato"));

    private MealPreparationRules() {
    }

    private static Food cooked(String output) {
        return new Food("minecraft:" + output + "_from_campfire_cooking", "minecraft:" + output);
    }

    /** The rule for a raw food's item id, or null when the food is not sped up. */
    public static @Nullable Food food(String itemId) {
        return FOODS.get(itemId);
    }

    /**
     * Each rank from 1 to 3 takes a quarter of the base time off: 600 ticks become 450, 300 and
     * 150. Any other rank keeps the base time.
     */
    public static int ticks(int base, int rank) {
        return rank >= 1 && rank <= 3 ? base * (4 - rank) / 4 : base;
    }

    /** True when the held stack lost exactly one item and the slot now holds exactly one. */
    public static boolean oneItemPaid(int heldBefore, int heldAfter, int slotCount) {
        return heldBefore - heldAfter == 1 && slotCount == 1;
    }
}
