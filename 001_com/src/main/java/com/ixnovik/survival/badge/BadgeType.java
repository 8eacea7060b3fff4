/*
 * Fixed table of the four hazard badges, each with a bit index, the biome it protects and its item
 * id. Lookups by biome or item scan the constants and return the first match. A static block
 * checks the table when the class loads.
 */
package com.ixnovik.survival.badge;

import com.ixnovik.survival.equipment.EquipmentSelector;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/** Maps the four hazard biomes to badge bits and badge item ids. */
public enum BadgeType {
    /**
     * The bit index sets the mask through 1 << bitIndex: SMOKE 1, HEAT 2, COLD 4, RADIATION 8,
     * which together fill BadgeStatus.VALID_MASK.
     */
    SMOKE(0, "b7_biomes:burnt_forest", "b7_survival:smoke_protection_badge"),
    HEAT(1, "b7_biomes:desert", "b7_survival:heat_protection_badge"),
    COLD(2, "b7_biomes:snow", "b7_survival:cold_protection_badge"),
    RADIATION(3, "b7_biomes:radioactive_wasteland", "b7_survival:radiation_protection_badge");

    public static final String PINE_FOREST = "b7_biomes:pine_forest";
    /**
     * An immutable list in declaration order, shared by every caller of ordered().
     */
    private static final List<BadgeType> ORDERED = List.of(values());

    private final int bitIndex;
    private final String biomeId;
    private final String itemId;

    BadgeType(int bitIndex, String biomeId, String itemId) { this.bitIndex = bitIndex; this.biomeId = biomeId; this.itemId = itemId; }
    public int bitIndex() { return bitIndex; }
    public int mask() { return 1 << bitIndex; }
    public String biomeId() { return biomeId; }
    public String itemId() { return itemId; }
    public static List<BadgeType> ordered() { return ORDERED; }

    public static Optional<BadgeType> forBiome(String biomeId) {
        return Arrays.stream(values()).filter(type -> type.biomeId.equals(biomeId)).findFirst();
    }

    public static Optional<BadgeType> forItem(String itemId) {
        return Arrays.stream(values()).filter(type -> type.itemId.equals(itemId)).findFirst();
    }

    static {
        // Fail class initialization if the badge table is malformed or gives Pine Forest a badge.
        if (values().length != 4) throw new ExceptionInInitializerError("exactly four badge types are required");
        // This runs after all constants exist, so values() and forBiome can be used here.
        if (forBiome(PINE_FOREST).isPresent()) throw new ExceptionInInitializerError("Pine Forest must not have a badge");
        for (BadgeType type : values()) {
            // Every biome and item id must pass the same registry-id check used for inventory
            // snapshots.
            EquipmentSelector.validateRegistryId(type.biomeId);
            EquipmentSelector.validateRegistryId(type.itemId);
        }
    }
}
