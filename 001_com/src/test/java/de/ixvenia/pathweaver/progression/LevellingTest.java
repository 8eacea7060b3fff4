/*
 * Awards XP through CharacterProgressionOwner.awardTree and checks the resulting level, the
 * spendable points, duplicate handling and world XP scaling. The world helper builds a Programm
 * whose level factory first writes WorldCreationSettings with the given XP percent to the world
 * root. That way the awards that follow run under that percentage.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.xp.WorldCreationSettings;
import com.ixnovik.survival.xp.WorldXpAwards;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

class LevellingTest {
    @Test
    void earnedXpRaisesTheLevelOnceAndStopsAtTheCap() {
        var player = new Programm().beitreten("learner");
        UUID kill = UUID.randomUUID();
        // Exactly the XP to reach level 3 lands on level 3 and leaves 2 level points to spend, for
        // the climb from 1 to 3.
        var first = CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.MEDICINE_CONSUMED, kill,
                LevelProgressionRules.xpToReach(3), 0L).orElseThrow();

        assertEquals("awarded", first.code());
        assertEquals(3, first.state().ledger().level());
        assertEquals(2, first.state().ledger().availableLevelPoints());
        // The same kind and id again, at revision 1, returns already_applied, so the extra 10 XP
        // is not added.
        assertEquals("already_applied", CharacterProgressionOwner.awardTree(player,
                CharacterOwnerData.AwardKind.MEDICINE_CONSUMED, kill, 10L, 1L).orElseThrow().code());
        // WorldXpAwards.award from 0 with Long.MAX_VALUE XP stops at MAX_LEVEL rather than going
        // past it.
        assertEquals(LevelProgressionRules.MAX_LEVEL, WorldXpAwards.award(0L, Long.MAX_VALUE).levelAfter());
    }

    @Test
    void aWorldAtHalfXpAwardsHalfAndAWorldAtNoneRecordsZero() {
        var half = world(50).beitreten("halved");
        var award = CharacterProgressionOwner.awardTree(half, CharacterOwnerData.AwardKind.MEDICINE_CONSUMED,
                UUID.randomUUID(), 200L, 0L).orElseThrow();
        // At 50 percent, an offer of 200 XP is accepted as 100.
        assertEquals(100L, award.acceptedXp());

        var none = world(0).beitreten("unpaid");
        var zero = CharacterProgressionOwner.awardTree(none, CharacterOwnerData.AwardKind.MEDICINE_CONSUMED,
                UUID.randomUUID(), 200L, 0L).orElseThrow();
        // At 0 percent the award still reports awarded, with 0 XP accepted.
        assertEquals("awarded", zero.code());
        assertEquals(0L, zero.acceptedXp());
    }

    private static Programm world(int xpPercent) {
        // The factory writes the settings, then creates the overworld level. The IOException is
        // rethrown unchecked because the lambda cannot declare it.
        return new Programm(server -> {
            try {
                new WorldCreationSettings(xpPercent, 0, 2, 2, 3).writeNewWorld(server.getWorldPath(LevelResource.ROOT));
            } catch (java.io.IOException unwritable) {
                throw new java.io.UncheckedIOException(unwritable);
            }
            return new ServerLevel(server, Level.OVERWORLD);
        });
    }
}
