/*
 * Buys four ranks of quick recovery, then checks that a zombie's first bite costs no health and a
 * second bite right after costs its full 5 points. The ranks come through the progression's own
 * award and purchase calls: enough experience to reach level 9 is awarded as a consumed book, then
 * each purchase reads the tree's current rank and ledger revision.
 */
package com.ixnovik.survival.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.CharacterTreePurchasePolicy;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.junit.jupiter.api.Test;

/** Quick Recovery wraps the pre-damage hook NeoFab puts into Player.actuallyHurt. */
class QuickRecoveryTest {
    @Test
    void atRankFourAZombiesFirstHitIsShruggedOffAndTheNextOneHurts() {
        var programm = new Programm();
        var player = programm.beitreten("recoverer");
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(9), 0L);
        // The attribute is bought before each role rank because a role node needs its branch
        // attribute one above its current rank: going from rank 0 to 1 needs attribute 1, and
        // going from rank 3 to 4 needs attribute 4.
        for (int rank = 0; rank < 4; rank++) {
            buy(player, "survival_attribute");
            buy(player, "quick_recovery");
        }
        var zombie = new Zombie(EntityTypes.ZOMBIE, programm.level);
        programm.level.addFreshEntity(zombie);
        programm.ticks(1);
        var bite = new DamageSource(DamageTypes.MOB_ATTACK, zombie);

        player.hurtServer(programm.level, bite, 5.0F);
        assertEquals(20.0F, player.getHealth());
        // The cooldown it started lets the next bite through.
        player.hurtServer(programm.level, bite, 5.0F);
        assertEquals(15.0F, player.getHealth());
    }

    private static void buy(ServerPlayer player, String node) {
        var tree = CharacterProgressionOwner.treeView(player).orElseThrow();
        long revision = tree.ledger().revision();
        // Sends the catalog id and version so the request matches the tree, and passes the current
        // revision as both revisions.
        CharacterProgressionOwner.purchaseTree(player, new CharacterTreePurchasePolicy.Request(
                SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, node, tree.rank(node), revision, revision));
    }
}
