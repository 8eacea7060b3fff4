/*
 * Checks that TutorialChallengeCatalog.forTrigger maps crafted items to challenges by item id: a
 * crafting table to crafting_table, the catalog's own iron-from-nuggets signal to smelt_iron, and
 * dirt to none.
 */
package com.ixnovik.survival.challenge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class ChallengeTriggerTest {
    @Test
    void aCraftedItemTriggersItsChallengeAndIronFromNuggetsCountsAsSmelting() {
        var table = TutorialChallengeCatalog.forTrigger(ChallengeTrigger.CRAFTED_ITEM, Identifier.parse("minecraft:crafting_table"));
        var nuggets = TutorialChallengeCatalog.forTrigger(ChallengeTrigger.CRAFTED_ITEM,
                TutorialChallengeCatalog.IRON_INGOT_FROM_NUGGETS_SIGNAL);

        assertEquals("crafting_table", table.getFirst().id());
        assertEquals("smelt_iron", nuggets.getFirst().id());
        // An item that no challenge names gives an empty list, not null.
        assertTrue(TutorialChallengeCatalog.forTrigger(ChallengeTrigger.CRAFTED_ITEM, Identifier.parse("minecraft:dirt")).isEmpty());
    }
}
