/*
 * A joined player gets XP for level 3, opens the menu and buys combat_attribute at revision 1.
 * After verlassen and a fresh beitreten under the same name, the tree must show level 3, the same
 * lifetime XP and free points, and rank 1 in that node.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.network.OpenProgressionPayload;
import de.ixvenia.pathweaver.network.PurchaseTreePayload;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.junit.jupiter.api.Test;

/** What a player's character holds is saved with the player's record when it leaves and loaded when it comes back. */
class CharacterKeptTest {
    @Test
    void aPlayerWhoLeavesAndJoinsAgainKeepsLevelXpAndBoughtRanks() {
        var programm = new Programm();
        var player = programm.beitreten("regular");
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(3), 0L);
        ServerPlayNetworking.receive(player, OpenProgressionPayload.INSTANCE);
        ServerPlayNetworking.receive(player, new PurchaseTreePayload(player.containerMenu.containerId, UUID.randomUUID(),
                SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, "combat_attribute", 0, 1L, 1L));
        // The snapshot taken before leaving supplies the expected free points, which already
        // reflect the purchase.
        var before = CharacterProgressionOwner.treeView(player).orElseThrow();

        programm.verlassen(player);
        var again = programm.beitreten("regular");

        var after = CharacterProgressionOwner.treeView(again).orElseThrow();
        assertEquals(3, after.ledger().level());
        assertEquals(LevelProgressionRules.xpToReach(3), after.ledger().lifetimeXp());
        // Comparing against before keeps the check independent of what the node costs.
        assertEquals(before.ledger().availableLevelPoints(), after.ledger().availableLevelPoints());
        assertEquals(1, after.rank("combat_attribute"));
    }
}
