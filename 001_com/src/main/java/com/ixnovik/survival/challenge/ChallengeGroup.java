/*
 * A fixed set of challenge groups. Each group has an id, which also builds its title translation
 * key, and one or more icon item identifiers parsed when the enum initializes.
 */
package com.ixnovik.survival.challenge;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.Identifier;

public enum ChallengeGroup {
    FOUNDATIONS("foundations", "minecraft:crafting_table"),
    HUNTING("hunting", "minecraft:leather"),
    FIELD_MEDICINE("field_medicine", "b7_gear:first_aid_kit", "minecraft:golden_apple"),
    PROVISIONS("provisions", "minecraft:bread"),
    GATHERING("gathering", "minecraft:wheat_seeds"),
    SURVIVAL("survival", "b7_gear:machete", "minecraft:iron_sword"),
    WORKSHOP("workshop", "minecraft:anvil");

    /**
     * Declaration order, captured once as an immutable list.
     */
    private static final List<ChallengeGroup> ORDERED = List.of(values());
    private final String id;
    private final List<Identifier> iconItemIds;

    ChallengeGroup(String id, String... itemIds) {
        this.id = id;
        this.iconItemIds = Arrays.stream(itemIds).map(Identifier::parse).toList();
    }

    public String id() { return id; }
    public String titleTranslationKey() { return "screen.b7_survival.challenge.group." + id; }
    /**
     * Returns the last listed icon, so a group with two icons uses the second one.
     */
    public Identifier iconItemId() { return iconItemIds.getLast(); }
    public List<Identifier> iconItemIds() { return iconItemIds; }
    public static List<ChallengeGroup> ordered() { return ORDERED; }
}
