/*
 * Builds sort keys for crafting recipes and compares them by section, then progression points,
 * then a fixed position for basic items, then item id and variant id as tie-breakers. key assigns
 * section 0 to listed basic items that cost nothing, 1 to recipes craftable now or known with
 * unique points, 2 to other known recipes and 3 to unknown ones. inventoryKey adds section -1 for
 * the starting kit. CraftingBrowserModel.order sorts rows with these keys through the shared
 * comparator.
 */
package com.ixnovik.survival.client;

import java.util.Comparator;
import java.util.Objects;

/**
 * Deterministic crafting-catalog taxonomy.
 *
 * <p>Identity always participates in the ordering, so two variants unlocked by
 * the same knowledge layer can never compare as equal and create visual jitter.
 */
final class CraftingRecipeOrder {
    /**
     * Ints are compared first, then ids lexically. Keys with the same item and variant ids compare
     * equal only when their ints also match.
     */
    private static final Comparator<Key> COMPARATOR = Comparator
            .comparingInt(Key::section)
            .thenComparingInt(Key::progressionPoints)
            .thenComparingInt(Key::basicPosition)
            .thenComparing(Key::itemId)
            .thenComparing(Key::variantId);

    private CraftingRecipeOrder() {
    }

    /** Orders known work by action, unknown work by learning layer, and locked work at the end. */
    static Key key(
            String itemId,
            String variantId,
            boolean craftableNow,
            boolean defaultKnown,
            int unlockPoints,
            int uniquePoints) {
        Objects.requireNonNull(itemId, "itemId");
        Objects.requireNonNull(variantId, "variantId");
        if (unlockPoints < 0 || uniquePoints < 0) {
            throw new IllegalArgumentException("negative progression");
        }

        // The larger of the two point costs drives placement, for example unlock 30 and unique 50
        // gives 50.
        int recipeProgression = Math.max(Math.max(unlockPoints, uniquePoints), 0);
        int basicPosition = basicPosition(itemId);
        // A listed basic item with zero cost lands in section 0 in list order, whether or not it
        // is craftable. For example, minecraft:torch gives Key(0, 0, 9, ...), ahead of every
        // section 1 key. A basic item with a nonzero cost falls through to the sections below with
        // basicPosition 0.
        if (basicPosition >= 0 && recipeProgression == 0) {
            return new Key(0, 0, basicPosition, itemId, variantId);
        }
        // Section 1 is sorted by cost. For example, a craftable recipe with unique 50 gives Key(1,
        // 50, 0, ...).
        if (craftableNow || (defaultKnown && uniquePoints > 0)) {
            return new Key(1, recipeProgression, 0, itemId, variantId);
        }
        // Known recipes that are not craftable go to section 2 by cost. All unknown ones share
        // section 3 with zero progression, so they sort only by ids.
        return defaultKnown
                ? new Key(2, recipeProgression, 0, itemId, variantId)
                : new Key(3, 0, 0, itemId, variantId);
    }

    /**
     * Inventory guidance uses the same order as {@link #key} while keeping the
     * personal starting kit first.
     */
    static Key inventoryKey(
            String itemId,
            String variantId,
            boolean craftableNow,
            boolean defaultKnown,
            int unlockPoints,
            int uniquePoints) {
        // The starter override applies only when both point counts are zero. Otherwise the
        // ordering is identical to key.
        Key base = key(
                itemId, variantId, craftableNow, defaultKnown, unlockPoints, uniquePoints);
        if (unlockPoints > 0 || uniquePoints > 0) {
            return base;
        }
        int starterPosition = starterPosition(itemId);
        // A starter item moves to section -1, before everything else. For example, minecraft:stick
        // gives Key(-1, 0, 1, ...). Planks, which would be section 0 under key, also move up here.
        return starterPosition < 0 ? base : new Key(-1, 0, starterPosition, itemId, variantId);
    }

    /**
     * Every minecraft planks variant shares position 0, so plank types order among themselves by
     * item id.
     */
    private static int starterPosition(String itemId) {
        if (itemId.startsWith("minecraft:") && itemId.endsWith("_planks")) {
            return 0;
        }
        return switch (itemId) {
            case "minecraft:stick" -> 1;
            case "minecraft:cobblestone" -> 2;
            case "minecraft:crafting_table" -> 3;
            case "b7_gear:stone_axe" -> 4;
            case "b7_core:hand_wraps" -> 5;
            case "b7_gear:plank_club" -> 6;
            case "b7_gear:primitive_bow" -> 7;
            case "b7_gear:stone_arrow" -> 8;
            case "b7_core:construction_frame" -> 9;
            case "b7_core:repair_hammer" -> 10;
            case "b7_core:construction_concrete_mix" -> 11;
            default -> -1;
        };
    }

    /**
     * All minecraft beds share position 10, between torch and chest, and tie-break by item id.
     */
    private static int basicPosition(String itemId) {
        if (itemId.startsWith("minecraft:") && itemId.endsWith("_planks")) {
            return 0;
        }
        if (itemId.startsWith("minecraft:") && itemId.endsWith("_bed")) {
            return 10;
        }
        return switch (itemId) {
            case "minecraft:stick" -> 1;
            case "minecraft:crafting_table" -> 2;
            case "minecraft:wooden_axe" -> 3;
            case "minecraft:wooden_pickaxe" -> 4;
            case "minecraft:wooden_spear" -> 5;
            case "minecraft:wooden_sword" -> 6;
            case "b7_core:cloth_scraps" -> 7;
            case "b7_gear:rag_bandage" -> 8;
            case "minecraft:torch" -> 9;
            case "minecraft:chest" -> 11;
            case "minecraft:campfire" -> 12;
            case "minecraft:furnace" -> 13;
            case "minecraft:charcoal" -> 14;
            case "minecraft:bread" -> 15;
            case "minecraft:cooked_beef" -> 16;
            case "minecraft:cooked_porkchop" -> 17;
            case "minecraft:cooked_chicken" -> 18;
            case "minecraft:cooked_mutton" -> 19;
            case "minecraft:cooked_rabbit" -> 20;
            case "minecraft:cooked_cod" -> 21;
            case "minecraft:cooked_salmon" -> 22;
            case "minecraft:glass_bottle" -> 23;
            case "minecraft:bucket" -> 24;
            default -> -1;
        };
    }

    /**
     * Natural ordering delegates to the shared comparator, so sorting Keys directly matches the
     * order used through Comparator.comparing.
     */
    record Key(int section, int progressionPoints, int basicPosition,
               String itemId, String variantId) implements Comparable<Key> {
        @Override
        public int compareTo(Key other) {
            return COMPARATOR.compare(this, other);
        }
    }
}
