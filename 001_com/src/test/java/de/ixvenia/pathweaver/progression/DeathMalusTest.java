/*
 * Checks the death penalty that a world's creation settings choose. Each test writes
 * WorldCreationSettings with a deathPenalty value into the server's world root, and the player
 * dies and returns through sterbenUndWiederkommen. With penalty 1 the death leaves an XP debt.
 * B7Todesmalus.tilge returns only the part of each later award that is left after the debt is
 * paid. With penalty 3 the character's lifetime XP goes back to 0.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.xp.WorldCreationSettings;

import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

class DeathMalusTest {
    @Test
    void deathUnderXpOnlyLeavesADebtThatLaterXpPaysOff() throws Exception {
        var programm = new Programm();
        // The settings are written before the player joins and dies, so the death happens under
        // deathPenalty 1.
        new WorldCreationSettings(100, 0, 2, 2, 3, Map.of("deathPenalty", 1))
                .writeNewWorld(programm.server.getWorldPath(LevelResource.ROOT));
        var player = programm.sterbenUndWiederkommen(programm.beitreten("survivor"));

        // Level 1: a quarter of the 250 XP to level 2 is owed.
        assertEquals(0L, B7Todesmalus.tilge(player, 40L));
        // Of the 62 XP owed, the first 40 are taken whole and return 0, leaving 22. The second 40
        // pays those 22 and returns 18. The third returns all 40.
        assertEquals(18L, B7Todesmalus.tilge(player, 40L));
        assertEquals(40L, B7Todesmalus.tilge(player, 40L));
    }

    @Test
    void onlyAnAwardThatIsTakenPaysTheDebt() throws Exception {
        var programm = new Programm();
        new WorldCreationSettings(100, 0, 2, 2, 3, Map.of("deathPenalty", 1))
                .writeNewWorld(programm.server.getWorldPath(LevelResource.ROOT));
        var player = programm.sterbenUndWiederkommen(programm.beitreten("debtor"));
        var book = UUID.randomUUID();

        // Three awards under one id: a repair award, a book award, and the same book award again
        // at revision 1. The tilge result below shows which of them reduced the debt.
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.REPAIR_CONFIRMED, book, 40L, 0L);
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, book, 40L, 0L);
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, book, 40L, 1L);

        // Of the 62 XP owed, only the one book taken paid 40.
        assertEquals(18L, B7Todesmalus.tilge(player, 40L));
    }

    @Test
    void aFinalDeathStartsTheCharacterAnew() throws Exception {
        var programm = new Programm();
        new WorldCreationSettings(100, 0, 2, 2, 3, Map.of("deathPenalty", 3))
                .writeNewWorld(programm.server.getWorldPath(LevelResource.ROOT));
        var player = programm.beitreten("mortal");
        // This awards exactly the XP to reach level 3, so the final death has real progress to
        // wipe out.
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(3), 0L);

        player = programm.sterbenUndWiederkommen(player);

        // Under penalty 3 the returned character's lifetime XP is 0.
        assertEquals(0L, CharacterProgressionOwner.treeView(player).orElseThrow().ledger().lifetimeXp());
    }
}
