package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.xp.WorldXpAwards;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class LevellingTest {
    @Test
    void earnedXpRaisesTheLevelOnceAndStopsAtTheCap() {
        var player = new Programm().beitreten("learner");
        UUID kill = UUID.randomUUID();
        var first = CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.MEDICINE_CONSUMED, kill,
                LevelProgressionRules.xpToReach(3), 0L).orElseThrow();

        assertEquals("awarded", first.code());
        assertEquals(3, first.state().ledger().level());
        assertEquals(2, first.state().ledger().availableLevelPoints());
        assertEquals("already_applied", CharacterProgressionOwner.awardTree(player,
                CharacterOwnerData.AwardKind.MEDICINE_CONSUMED, kill, 10L, 1L).orElseThrow().code());
        assertEquals(LevelProgressionRules.MAX_LEVEL, WorldXpAwards.award(0L, Long.MAX_VALUE).levelAfter());
    }
}
