/*
 * Maps a load balance rank to extra backpack slots, and measures overload from items left in
 * locked slots, on a fixed grid of 18 slots.
 */
package com.ixnovik.survival.engine;

import java.util.OptionalInt;

/** Pure progression and slot mathematics for backpack load balance. */
public final class LoadBalanceRules {
    public static final int EXTRA_SLOTS = 18;

    private LoadBalanceRules() {
    }

    public static int extraCapacity(OptionalInt rank) {
        if (rank == null || rank.isEmpty()) {
            return 0;
        }
        // Ranks 1 to 5 add 3, 6, 10, 14 and 18 slots; any other rank adds none.
        return switch (rank.getAsInt()) {
            case 1 -> 3;
            case 2 -> 6;
            case 3 -> 10;
            case 4 -> 14;
            case 5 -> EXTRA_SLOTS;
            default -> 0;
        };
    }

    public static int unlockedSlots(int basePocketCapacity,
            OptionalInt rank) {
        if (basePocketCapacity < 0) {
            throw new IllegalArgumentException("negative pocket capacity");
        }
        // Example: base 9 with rank 2 gives 15; base 9 with rank 4 gives 23, capped to 18.
        int base = Math.min(EXTRA_SLOTS, basePocketCapacity);
        return Math.min(EXTRA_SLOTS, base + extraCapacity(rank));
    }

    public static boolean unlocked(int slot, int unlockedSlots) {
        if (slot < 0 || slot >= EXTRA_SLOTS
                || unlockedSlots < 0 || unlockedSlots > EXTRA_SLOTS) {
            throw new IllegalArgumentException("backpack slot mask");
        }
        return slot < unlockedSlots;
    }

    public static int occupiedLocked(boolean[] occupiedSlots,
            int unlockedSlots) {
        if (occupiedSlots.length != EXTRA_SLOTS) {
            throw new IllegalArgumentException(
                    "eighteen backpack slots required");
        }
        // Called only to validate unlockedSlots before counting.
        unlocked(0, unlockedSlots);
        int occupied = 0;
        for (int index = 0; index < occupiedSlots.length; index++) {
            if (occupiedSlots[index]
                    && !unlocked(index, unlockedSlots)) {
                occupied++;
            }
        }
        return occupied;
    }

    public static float overload(int occupiedLockedSlots) {
        if (occupiedLockedSlots < 0
                || occupiedLockedSlots > EXTRA_SLOTS) {
            throw new IllegalArgumentException("occupied locked slots");
        }
        // Nine occupied locked slots give 1.0, and all eighteen give 2.0.
        return occupiedLockedSlots / 9.0f;
    }
}
