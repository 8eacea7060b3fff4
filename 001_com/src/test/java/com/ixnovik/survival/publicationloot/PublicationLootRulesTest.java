/*
 * Checks PublicationLootRules: which loot tags it supports, the value that a regular rule and an
 * armor rule give for a base of 10, and which of the two rules strongest picks.
 */
package com.ixnovik.survival.publicationloot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PublicationLootRulesTest {
    @Test
    void aHigherSkillRankMakesItsPublicationsTurnUpMoreOften() {
        var regular = PublicationLootRules.regular(2, 5);
        var armor = PublicationLootRules.armor(2);

        assertTrue(PublicationLootRules.supportedTag("b7_loot:loot/publications/magazines/garden", false));
        assertFalse(PublicationLootRules.supportedTag("b7_loot:loot/publications/special_books/garden", true));
        // For a base of 10, regular(2, 5) gives 50 and armor(2) gives 103.
        assertEquals(50, regular.apply(10));
        // strongest is expected to return the armor rule, whose value here, 103, is above the
        // regular rule's 50.
        assertEquals(armor, PublicationLootRules.strongest(regular, armor));
        assertEquals(103, armor.apply(10));
    }
}
