/*
 * Checks the skill tree purchase path end to end: a fresh player gets tree experience for level 3,
 * then buys nodes through CharacterProgressionOwner.purchaseTree. The test then reads back the
 * node rank, the POWER rank seen through CharacterProgressionApi and the remaining level points.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class TreePurchaseTest {
    @Test
    void aNodeRankIsBoughtOnceAfterItsAttribute() {
        var programm = new Programm();
        var player = programm.beitreten("buyer");
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(3), 0L);

        // The rejected buy at revision 1 leaves the revision where it was, so the attribute buy at
        // that same revision 1 still commits.
        assertEquals(CharacterTreePurchasePolicy.Code.PREREQUISITE_UNMET, buy(player, "firm_swing", 1L));
        assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, buy(player, "combat_attribute", 1L));
        assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, buy(player, "firm_swing", 2L));
        // Repeating revision 2 after it committed is reported STALE rather than bought a second
        // time.
        assertEquals(CharacterTreePurchasePolicy.Code.STALE, buy(player, "firm_swing", 2L));

        var tree = CharacterProgressionOwner.treeView(player).orElseThrow();
        assertEquals(1, tree.rank("firm_swing"));
        // The combat attribute is b7_core's Power role, as b7_survival's attribute rules read it.
        assertEquals(1, CharacterProgressionApi.skillRanksSnapshot(programm.server, player.getUUID()).orElseThrow()
                .rank(CharacterSkillRanks.Role.POWER));
        assertEquals(0, tree.ledger().availableLevelPoints());
    }

    private static CharacterTreePurchasePolicy.Code buy(ServerPlayer player, String node, long revision) {
        // The same revision number fills both of the last two request fields, and the field before
        // them is always 0 here.
        return CharacterProgressionOwner.purchaseTree(player, new CharacterTreePurchasePolicy.Request(
                SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, node, 0, revision, revision)).code();
    }
}
