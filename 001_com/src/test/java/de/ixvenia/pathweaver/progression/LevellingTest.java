package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.xp.WorldXpAwards;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeAwardPolicy;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class LevellingTest {
    @Test
    void earnedXpRaisesTheLevelOnceAndStopsAtTheCap() {
        UUID kill = UUID.randomUUID();
        var first = CharacterTreeAwardPolicy.award(CharacterTreeOwnerData.newCharacter(),
                CharacterOwnerData.AwardKind.MEDICINE_CONSUMED, kill, LevelProgressionRules.xpToReach(3), 0L);

        assertEquals("awarded", first.code());
        assertEquals(3, first.state().ledger().level());
        assertEquals(2, first.state().ledger().availableLevelPoints());
        assertEquals("already_applied", CharacterTreeAwardPolicy.award(first.state(),
                CharacterOwnerData.AwardKind.MEDICINE_CONSUMED, kill, 10L, 1L).code());
        assertEquals(LevelProgressionRules.MAX_LEVEL, WorldXpAwards.award(0L, Long.MAX_VALUE).levelAfter());
    }
}
