/*
 * Describes a material requirement as a list of alternatives and a count, validated at
 * construction. The factories build the three common shapes. matches tests one stack against the
 * alternatives, and availableIn sums matching stacks across an inventory.
 */
package com.ixnovik.survival.challenge;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

/**
 * A material requirement: one or more alternatives, each an exact item id or
 * an item tag prefixed with '#', and the count needed.
 */
public record TutorialRequirement(List<String> alternatives, int count,
                                  Identifier displayItemId, String labelTranslationKey) {
    public static final int MAX_ALTERNATIVES = 16;
    private static final int MAX_MATERIAL_COUNT = 128;

    public TutorialRequirement {
        alternatives = List.copyOf(Objects.requireNonNull(alternatives, "alternatives"));
        Objects.requireNonNull(displayItemId, "displayItemId");
        Objects.requireNonNull(labelTranslationKey, "labelTranslationKey");
        // There must be 1 to 16 alternatives. count must be 1 to 128, and the label must be
        // non-blank and at most 128 characters.
        if (alternatives.isEmpty() || alternatives.size() > MAX_ALTERNATIVES)
            throw new IllegalArgumentException("invalid tutorial material alternative count");
        if (count < 1 || count > MAX_MATERIAL_COUNT) throw new IllegalArgumentException("invalid tutorial material count");
        if (labelTranslationKey.isBlank() || labelTranslationKey.length() > 128)
            throw new IllegalArgumentException("invalid tutorial material label key");
        for (String alternative : alternatives) validateReference(alternative);
    }

    /**
     * The item id string is also used as the display item.
     */
    public static TutorialRequirement item(String itemId, int count, String labelKey) {
        Identifier item = Identifier.parse(itemId);
        return new TutorialRequirement(List.of(itemId), count, item, labelKey);
    }

    /**
     * tagId is given without '#'; the prefix is added here and marks the alternative as a tag.
     */
    public static TutorialRequirement tag(String tagId, String displayItemId, int count, String labelKey) {
        return new TutorialRequirement(List.of("#" + tagId), count, Identifier.parse(displayItemId), labelKey);
    }

    /**
     * The alternatives are stored as given, so they may mix exact ids and '#'-prefixed tags.
     */
    public static TutorialRequirement anyOf(List<String> alternatives, String displayItemId, int count, String labelKey) {
        return new TutorialRequirement(alternatives, count, Identifier.parse(displayItemId), labelKey);
    }

    public boolean matches(ItemStack stack) {
        // An empty stack never matches, whatever its item.
        if (stack.isEmpty()) return false;
        for (String alternative : alternatives) {
            // Validation guarantees non-blank alternatives, so charAt(0) is safe here. A leading
            // '#' selects a tag check, and anything else is compared to the item's registry key.
            boolean is_tag = alternative.charAt(0) == '#';
            Identifier id = Identifier.parse(is_tag ? alternative.substring(1) : alternative);
            if (is_tag && stack.is(TagKey.create(Registries.ITEM, id))) return true;
            if (!is_tag && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(id)) return true;
        }
        return false;
    }

    public int availableIn(Iterable<ItemStack> stacks) {
        int total = 0;
        // Counts of all matching stacks are added together. For example, stacks of 10 and 5
        // matching logs give 15, which meets a count of 12.
        for (ItemStack stack : stacks) if (matches(stack)) total += stack.getCount();
        return total;
    }

    private static void validateReference(String reference) {
        if (reference == null || reference.isBlank() || reference.length() > 128) {
            throw new IllegalArgumentException("invalid tutorial material reference");
        }
        // parse is called only so that a malformed id fails here; its result is discarded.
        Identifier.parse(reference.charAt(0) == '#' ? reference.substring(1) : reference);
    }
}
