package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpAttempt;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpPolicy;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpService;
import de.ixvenia.pathweaver.progression.kill.NightKillExperienceRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class KillXpTest {
    @Test
    void aVictimIsClaimedOnceAndPaysItsNightPricedXpAtTheLedgerRevision() {
        CompoundTag victimData = new CompoundTag();
        UUID victim = UUID.randomUUID();
        List<CharacterProgressionApi.AwardRequest> requests = new ArrayList<>();
        CharacterKillXpAttempt.Owner owner = new CharacterKillXpAttempt.Owner() {
            @Override
            public Optional<CharacterProgressionApi.Snapshot> snapshot() {
                return Optional.of(new CharacterProgressionApi.Snapshot(1, 7L, 0L, 1, 0L, 250L, 0, 0));
            }

            @Override
            public CharacterProgressionApi.AwardResult award(CharacterProgressionApi.AwardRequest request) {
                requests.add(request);
                return new CharacterProgressionApi.AwardResult("awarded", request.amount(), 8L);
            }
        };

        int amount = NightKillExperienceRules.amount(CharacterKillXpPolicy.baseExperience("minecraft:zombie"), 5);
        var result = CharacterKillXpAttempt.claim(victimData).orElseThrow().complete(owner, victim, amount);

        assertEquals("awarded", result.code());
        assertEquals(11L, requests.getFirst().amount());
        assertEquals(7L, requests.getFirst().expectedRevision());
        assertTrue(CharacterKillXpAttempt.claim(victimData).isEmpty());
        // A mission reward still being applied holds kill XP back.
        assertFalse(CharacterKillXpService.missionAdmitted(new CharacterProgressionApi.MissionSnapshot(
                CharacterProgressionApi.MissionReadStatus.READY, 7L, Optional.of(new PlayerMissionRewardBook.Snapshot(0L,
                List.of(new PlayerMissionRewardBook.Slot("m", MissionRewardReceipt.PhysicalState.APPLYING, null)))),
                Optional.empty())));
    }
}
