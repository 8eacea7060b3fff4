package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeAwardPolicy;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TreePurchaseTest {
    @Test
    void boughtRankNeedsItsAttributeAndIsRefundedByTheReset() {
        CharacterTreeOwnerData tree = CharacterTreeAwardPolicy.award(CharacterTreeOwnerData.newCharacter(),
                CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(), LevelProgressionRules.xpToReach(3), 0L).state();
        var role = new CharacterTreePurchasePolicy.Request(SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, "firm_swing", 0, 1L, 1L);
        assertEquals(Optional.of(CharacterTreePurchasePolicy.Code.PREREQUISITE_UNMET),
                CharacterTreePurchasePolicy.rejection(tree, role));

        var attribute = CharacterTreePurchasePolicy.prepare(tree, new CharacterTreePurchasePolicy.Request(
                SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, "combat_attribute", 0, 1L, 1L), UUID.randomUUID());
        var bought = CharacterTreePurchasePolicy.prepare(attribute.state(), new CharacterTreePurchasePolicy.Request(
                SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, "firm_swing", 0, 2L, 2L), UUID.randomUUID());
        assertTrue(bought.prepared());
        assertEquals(1, bought.state().rank("firm_swing"));
        assertEquals(0, bought.state().ledger().availableLevelPoints());
        assertEquals(Optional.of(CharacterTreePurchasePolicy.Code.STALE),
                CharacterTreePurchasePolicy.rejection(bought.state(), role));

        var reset = CharacterTreeResetPolicy.prepare(bought.state(), 3L);
        assertTrue(reset.prepared());
        assertEquals(0, reset.state().rank("firm_swing"));
        assertEquals(2, reset.state().ledger().availableLevelPoints());
    }
}
