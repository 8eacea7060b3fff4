package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.combat.BrawlingSkillConsumer;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What b7_skills provides through b7_core's progression API answers b7_survival's reads, while it is bound. */
class CoreBridgeTest {
    @Test
    void b7SurvivalLiestWasB7SkillsBereitstellt(@TempDir Path ordner) throws Exception {
        TestWorld welt = new TestWorld(ordner);
        TestWorld.Player spieler;
        // As in the game: the server binds the bridge when it has started, then the player joins.
        try (AutoCloseable bruecke = CharacterCoreBridge.bind(welt.server)) {
            spieler = welt.join();
            CharacterSkillRanks.Snapshot raenge =
                    CharacterProgressionApi.skillRanksSnapshot(welt.server, spieler.getUUID()).orElseThrow();
            CharacterProgressionApi.BrawlingSnapshot quote = BrawlingSkillConsumer.snapshot(spieler).orElseThrow();
            assertEquals(raenge.ownerRevision(), quote.ownerRevision());
            assertEquals(raenge.rank(CharacterSkillRanks.Role.BARE_HANDS), quote.rank());
        }
        assertTrue(BrawlingSkillConsumer.snapshot(spieler).isEmpty());
    }
}
