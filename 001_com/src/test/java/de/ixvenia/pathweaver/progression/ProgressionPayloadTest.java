/*
 * Delivers an UpgradeSkillPayload to the server as if the client had sent it. The test checks that
 * the ROADSTEP rank was bought and that the reply, taken from ServerPlayNetworking's sent list, is
 * an UpgradeResultPayload with code upgraded.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.network.UpgradeResultPayload;
import de.ixvenia.pathweaver.network.UpgradeSkillPayload;
import de.ixvenia.pathweaver.registry.ModAttachments;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.junit.jupiter.api.Test;

class ProgressionPayloadTest {
    @Test
    void anUpgradeRequestFromTheClientBuysTheRankAndIsAnswered() {
        var programm = new Programm();
        var player = programm.beitreten("trader");
        // The character data is set before the request arrives, built by migrating a
        // CharacterProgressionData together with a new ProgressionData.
        player.setData(ModAttachments.CHARACTER_PROGRESSION.get(), CharacterProgressionStorage.owned(
                CharacterOwnerData.migrate(new CharacterProgressionData(1, 10_500L, 0, 0L), new ProgressionData())));

        ServerPlayNetworking.receive(player, new UpgradeSkillPayload(Skill.ROADSTEP.id(), 0, 0L));

        assertEquals(1, CharacterProgressionOwner.ranks(player).level(Skill.ROADSTEP));
        // The reply is the last payload that ServerPlayNetworking recorded as sent.
        var reply = (UpgradeResultPayload) ServerPlayNetworking.sent().getLast().payload();
        assertEquals("upgraded", reply.code());
    }
}
