package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.combat.BrawlingSkillConsumer;

import de.ixvenia.dtccore.api.BlockRepairCompletion;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.UUID;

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

    @Test
    void aBlockRepairB7CoreFinishesPaysItsXpOnce() {
        var programm = new Programm();
        var spieler = programm.beitreten("mender");
        // b7_core takes the owner view when the repair begins and hands its receipt back when it is done.
        var view = CharacterProgressionApi.repairOwnerView(spieler.getUUID()).orElseThrow();
        var receipt = new BlockRepairCompletion.Receipt(UUID.randomUUID(), new BlockRepairCompletion.Observation(view), 40L, () -> true);

        var result = CharacterProgressionApi.awardRepair(spieler.getUUID(), receipt);
        assertEquals("awarded", result.code());
        assertEquals(40L, result.acceptedXp());
        assertEquals("unavailable", CharacterProgressionApi.awardRepair(spieler.getUUID(), receipt).code());
    }
}
