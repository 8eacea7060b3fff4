/*
 * Checks that the character tree syncs from server to client: a joined player is awarded enough
 * tree XP for level 2, the open-progression request is received for it, and the local client
 * player must then report level 2 through ClientCharacterLevel.
 */
package de.ixvenia.pathweaver.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientStart;

import de.ixvenia.dtccore.api.skill.ClientCharacterLevel;
import de.ixvenia.pathweaver.network.OpenProgressionPayload;
import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.junit.jupiter.api.Test;

class CharacterSyncTest {
    @Test
    void theClientsPlayerShowsTheLevelTheServerSyncedBeforeOpeningTheSkillsMenu() {
        var client = ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("reader");
        // Awarding exactly xpToReach(2) as a book-consumed award with a random id is what makes 2
        // the expected level.
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(2), 0L);

        // The client asks for the skills menu; the server syncs the character tree (syncData) first.
        ServerPlayNetworking.receive(player, OpenProgressionPayload.INSTANCE);

        // As b7_core's client reads the level of the local player.
        assertEquals(2L, ClientCharacterLevel.read(client.player).orElseThrow().level());
    }
}
