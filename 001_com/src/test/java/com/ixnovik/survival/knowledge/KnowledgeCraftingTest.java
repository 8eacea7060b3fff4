/*
 * Checks that after beitreten the player's inventory crafting result slot is a
 * KnowledgeGuardedResultSlot.
 */
package com.ixnovik.survival.knowledge;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ixnovik.survival.Programm;

import org.junit.jupiter.api.Test;

class KnowledgeCraftingTest {
    @Test
    void joiningGuardsTheInventoryCraftingResult() {
        var player = new Programm().beitreten("survivor");

        assertInstanceOf(KnowledgeGuardedResultSlot.class, player.inventoryMenu.getResultSlot());
    }
}
