/*
 * Defines six quality levels, each with the number of modification slots it grants before any
 * per-item cap.
 */
package com.ixnovik.survival.equipment;

import java.util.Arrays;

public enum EquipmentQuality {
    Q1(1, 1),
    Q2(2, 1),
    Q3(3, 2),
    Q4(4, 2),
    Q5(5, 3),
    Q6(6, 4);

    private final int level;
    private final int baseModSlots;

    EquipmentQuality(int level, int baseModSlots) {
        this.level = level;
        this.baseModSlots = baseModSlots;
    }

    public int level() {
        return level;
    }

    public int baseModSlots() {
        return baseModSlots;
    }

    /**
     * The cap must lie in 0..4; the result is the smaller value, so Q6 with cap 2 yields 2 and Q1
     * with cap 4 yields 1.
     */
    public int modSlotsCappedAt(int itemProfileCap) {
        if (itemProfileCap < 0 || itemProfileCap > 4) {
            throw new IllegalArgumentException("itemProfileCap must be between 0 and 4");
        }
        return Math.min(baseModSlots, itemProfileCap);
    }

    /**
     * Linear search by level; any value outside 1..6 throws.
     */
    public static EquipmentQuality fromLevel(int value) {
        return Arrays.stream(values())
                .filter(candidate -> candidate.level == value)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("quality must be between 1 and 6"));
    }
}
