/*
 * Fills a three-slot pocket, checks that a fourth insert is refused, then shrinks the pocket to
 * one slot and checks where the surplus stacks go.
 */
package com.ixnovik.survival.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class PocketRulesTest {
    @Test
    void shrinkingAPocketMovesItsLastStacksIntoRecovery() {
        PocketInventory pocket = PocketInventory.empty("vest", 3);
        for (String id : List.of("a", "b", "c")) {
            pocket = PocketRules.insert(pocket, new StoredStack(id, "minecraft:arrow", 4, 0.1, false));
        }
        PocketInventory full = pocket;
        assertThrows(IllegalStateException.class,
                () -> PocketRules.insert(full, new StoredStack("d", "minecraft:arrow", 1, 0.1, false)));

        // Shrinking from 3 slots to 1 keeps the first stack, a, and moves the last two, b and then
        // c, into the empty recovery overflow in their pocket order.
        PocketResizeResult resized = PocketRules.resize(pocket, 1, RecoveryOverflow.empty());

        assertEquals(List.of("b", "c"), resized.movedStackIdentities());
        assertEquals(1, resized.pocket().entries().size());
        assertEquals(2, resized.recoveryOverflow().entries().size());
    }
}
