/*
 * Exercises the client side of the skills mod on the started client. Key presses and the core API
 * button must each send one open-progression payload. Ranks and level are read from whatever
 * CHARACTER_PROGRESSION attachment the local player holds. A server-settings payload handed to the
 * client handler updates the client's jump cap.
 */
package de.ixvenia.pathweaver.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.client.ClientStart;

import de.calsator.neofab.Netz;
import de.calsator.neofab.Tasten262;
import de.ixvenia.dtccore.api.CharacterSkillsClientApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.api.skill.ClientCharacterLevel;
import de.ixvenia.dtccore.api.skill.ClientSkillRanks;
import de.ixvenia.pathweaver.network.OpenProgressionPayload;
import de.ixvenia.pathweaver.network.ServerSettingsPayload;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PathweaverClientTest {
    @Test
    void eachPressOfTheSkillsKeyOrB7CoresButtonAsksTheServerOnceToOpenTheMenu() {
        var client = ClientStart.client();
        client.setScreen(null);
        // before counts the payloads earlier tests already sent, so the check below looks only at
        // the slice sent here.
        int before = ClientPlayNetworking.sent().size();
        // P, as the host reports it: its key code and its scancode.
        var p = new KeyEvent(GLFW.GLFW_KEY_P, Tasten262.sdl(GLFW.GLFW_KEY_P), 0);

        // Two full press-and-release cycles followed by one tick must give exactly two payloads,
        // one per press, not one per event.
        for (int press = 0; press < 2; press++) {
            client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, p);
            client.keyboardHandler.keyPress(0L, GLFW.GLFW_RELEASE, p);
        }
        client.tick();
        // b7_core's skills button takes the same way.
        CharacterSkillsClientApi.open();

        var sent = ClientPlayNetworking.sent();
        // Three identical payloads in order: two from the key presses, one from
        // CharacterSkillsClientApi.open.
        assertEquals(List.of(OpenProgressionPayload.INSTANCE, OpenProgressionPayload.INSTANCE, OpenProgressionPayload.INSTANCE),
                sent.subList(before, sent.size()));
    }

    @Test
    void b7CoreReadsTheLocalPlayersRanksAndLevelFromTheSyncedTree() {
        var player = ClientStart.client().player;
        // With the attachment removed, the ranks read is empty rather than defaulted.
        player.removeData(ModAttachments.CHARACTER_PROGRESSION.get());
        assertTrue(ClientSkillRanks.read(player).isEmpty());

        // Both nodes are set to rank 1, and the ledger carries the XP for level 3, which is the
        // level read back below.
        var tree = CharacterTreeOwnerData.newCharacter().withRanks(Map.of("movement_attribute", 1, "quiet_presence", 1),
                new CharacterProgressionData(1, LevelProgressionRules.xpToReach(3), 2, 3L));
        player.setData(ModAttachments.CHARACTER_PROGRESSION.get(), CharacterProgressionStorage.tree(tree));

        // quiet_presence at rank 1 in the map shows up under the QUIET_PRESENCE role.
        assertEquals(1, ClientSkillRanks.read(player).orElseThrow().ranks().rank(CharacterSkillRanks.Role.QUIET_PRESENCE));
        assertEquals(3L, ClientCharacterLevel.read(player).orElseThrow().level());
    }

    @Test
    void theServersJumpCapReachesTheClientsSettings() {
        ClientStart.client();

        // The handler is looked up in the client registry by payload type, and its context is
        // built from null; it still sets the cap.
        Netz.KLIENT.get(ServerSettingsPayload.TYPE).handle(new ServerSettingsPayload(0.9D), Netz.kontext(null));

        assertEquals(0.9D, ClientServerSettings.jumpMultiplierCap());
    }
}
