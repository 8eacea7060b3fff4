/*
 * Checks that a player who joins with no saved data gets, after one server tick, a backpack that
 * is usable, is not reported missing and is not held for recovery.
 */
package com.ixnovik.survival.equipment;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import org.junit.jupiter.api.Test;

class BackpackTest {
    @Test
    void aNewPlayerWithoutSavedDataGetsAnEmptyUsableBackpack() {
        var programm = new Programm();
        var player = programm.beitreten("packer");

        programm.ticks(1);

        var backpack = BackpackStorage.read(player);
        assertTrue(backpack.usable());
        assertFalse(BackpackStorage.isMissing(BackpackStorage.peek(player)));
        assertFalse(BackpackStorage.recoveryHeld(player));
    }
}
