package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.combat.BrawlingSkillConsumer;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import org.junit.jupiter.api.Test;

/** What b7_skills provides through b7_core's progression API answers b7_survival's reads, while it is bound. */
class CoreBridgeTest {
    @Test
    void b7SurvivalLiestWasB7SkillsBereitstellt() {
        // As in the game: the server binds the bridge when it has started, then the player joins.
        var programm = new Programm();
        var spieler = programm.beitreten("survivor");
        CharacterSkillRanks.Snapshot raenge =
                CharacterProgressionApi.skillRanksSnapshot(programm.server, spieler.getUUID()).orElseThrow();
        CharacterProgressionApi.BrawlingSnapshot quote = BrawlingSkillConsumer.snapshot(spieler).orElseThrow();
        assertEquals(raenge.ownerRevision(), quote.ownerRevision());
        assertEquals(raenge.rank(CharacterSkillRanks.Role.BARE_HANDS), quote.rank());

        programm.stoppen();
        assertTrue(BrawlingSkillConsumer.snapshot(spieler).isEmpty());
    }
}
