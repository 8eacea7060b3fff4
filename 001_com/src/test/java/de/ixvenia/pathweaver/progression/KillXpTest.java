package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpAttempt;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpPolicy;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpService;
import de.ixvenia.pathweaver.progression.kill.NightKillExperienceRules;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class KillXpTest {
    @Test
    void aVictimIsClaimedOnceAndItsNightPricedXpReachesTheCharacterThroughTheCoreApi() {
        var player = new Programm().beitreten("hunter");
        CompoundTag victimData = new CompoundTag();
        // The same owner the kill service hands over, without its kill-frame checks.
        CharacterKillXpAttempt.Owner owner = new CharacterKillXpAttempt.Owner() {
            @Override
            public Optional<CharacterProgressionApi.Snapshot> snapshot() {
                return CharacterProgressionApi.snapshot(player.getUUID());
            }

            @Override
            public CharacterProgressionApi.AwardResult award(CharacterProgressionApi.AwardRequest request) {
                return CharacterProgressionApi.award(player.getUUID(), request);
            }
        };
        int amount = NightKillExperienceRules.amount(CharacterKillXpPolicy.baseExperience("minecraft:zombie"), 5);

        var result = CharacterKillXpAttempt.claim(victimData).orElseThrow().complete(owner, UUID.randomUUID(), amount);

        assertEquals("awarded", result.code());
        assertEquals(11L, CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().lifetimeXp());
        assertTrue(CharacterKillXpAttempt.claim(victimData).isEmpty());
        // A mission reward still being applied holds kill XP back.
        assertFalse(CharacterKillXpService.missionAdmitted(new CharacterProgressionApi.MissionSnapshot(
                CharacterProgressionApi.MissionReadStatus.READY, 7L, Optional.of(new PlayerMissionRewardBook.Snapshot(0L,
                List.of(new PlayerMissionRewardBook.Slot("m", MissionRewardReceipt.PhysicalState.APPLYING, null)))),
                Optional.empty())));
    }
}
