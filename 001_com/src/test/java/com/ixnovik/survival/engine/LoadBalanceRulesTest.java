/*
 * Checks how a rank widens the unlocked backpack slots and how items left in still-locked slots
 * turn into overload.
 */
package com.ixnovik.survival.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.OptionalInt;

import org.junit.jupiter.api.Test;

class LoadBalanceRulesTest {
    @Test
    void theRankUnlocksBackpackSlotsAndItemsLeftInLockedOnesOverload() {
        int unlocked = LoadBalanceRules.unlockedSlots(9, OptionalInt.of(2));
        boolean[] occupied = new boolean[18];
        java.util.Arrays.fill(occupied, true);

        // With base 9 and rank 2, 15 of the 18 full slots are unlocked, so 3 occupied ones stay
        // locked, and an overload of 3 comes to one third.
        assertEquals(15, unlocked);
        assertEquals(3, LoadBalanceRules.occupiedLocked(occupied, unlocked));
        assertEquals(1.0F / 3.0F, LoadBalanceRules.overload(3), 1e-6F);
    }
}
