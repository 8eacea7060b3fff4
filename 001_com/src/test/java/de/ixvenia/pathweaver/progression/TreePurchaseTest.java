package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TreePurchaseTest {
    @Test
    void aNodeRankIsBoughtOnceAfterItsAttributeAndTheResetGivesThePointsBack(@TempDir Path folder) {
        TestWorld world = new TestWorld(folder);
        CharacterTreeReleaseReadiness.set(CharacterTreeReleaseReadiness.Status.READY);
        TestWorld.Player player = world.join();
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(3), 0L);

        assertEquals(CharacterTreePurchasePolicy.Code.PREREQUISITE_UNMET, buy(player, "firm_swing", 1L));
        assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, buy(player, "combat_attribute", 1L));
        assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, buy(player, "firm_swing", 2L));
        assertEquals(CharacterTreePurchasePolicy.Code.STALE, buy(player, "firm_swing", 2L));

        var tree = CharacterProgressionOwner.treeView(player).orElseThrow();
        assertEquals(1, tree.rank("firm_swing"));
        assertEquals(0, tree.ledger().availableLevelPoints());
        var reset = CharacterTreeResetPolicy.prepare(tree, tree.ledger().revision());
        assertEquals(0, reset.state().rank("firm_swing"));
        assertEquals(2, reset.state().ledger().availableLevelPoints());
    }

    private static CharacterTreePurchasePolicy.Code buy(TestWorld.Player player, String node, long revision) {
        return CharacterProgressionOwner.purchaseTree(player, new CharacterTreePurchasePolicy.Request(
                SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, node, 0, revision, revision)).code();
    }
}
