package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpService;
import de.ixvenia.pathweaver.progression.kill.NightKillExperienceRules;

import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.junit.jupiter.api.Test;

class KillXpTest {
    @Test
    void aPlayersKillingBlowOnAZombieGivesTheCharacterItsKillXpOnce() {
        var programm = new Programm();
        var hunter = programm.beitreten("hunter");
        var zombie = new Zombie(ElectricalTrapXpTest.zombie(), programm.level);
        programm.level.addFreshEntity(zombie);
        var blow = programm.level.damageSources().playerAttack(hunter);

        // As the game: the killing blow, then Fabric's death callback; a second death of the same victim earns nothing.
        zombie.hurtServer(programm.level, blow, 40.0F);
        assertTrue(ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(zombie, blow, 40.0F));
        ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(zombie, blow, 40.0F);

        assertEquals(10L, CharacterProgressionApi.snapshot(hunter.getUUID()).orElseThrow().lifetimeXp());
        // The night quote's 5 percent is rounded half up.
        assertEquals(11, NightKillExperienceRules.amount(10, 5));
        // A mission reward still being applied holds kill XP back.
        assertFalse(CharacterKillXpService.missionAdmitted(new CharacterProgressionApi.MissionSnapshot(
                CharacterProgressionApi.MissionReadStatus.READY, 7L, Optional.of(new PlayerMissionRewardBook.Snapshot(0L,
                List.of(new PlayerMissionRewardBook.Slot("m", MissionRewardReceipt.PhysicalState.APPLYING, null)))),
                Optional.empty())));
    }
}
