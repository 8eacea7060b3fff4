/*
 * Kills mobs with player-attack damage in a Programm level and checks the killer's lifetime XP
 * through CharacterProgressionApi. A zombie's killing blow pays 10, and a second die call on the
 * same zombie adds nothing. Among cows, only the one spawned for the NATURAL reason pays.
 * missionAdmitted is also called directly with a hand-built mission snapshot.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpService;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.junit.jupiter.api.Test;

class KillXpTest {
    @Test
    void aPlayersKillingBlowOnAZombieGivesTheCharacterItsKillXpOnce() {
        var programm = new Programm();
        var hunter = programm.beitreten("hunter");
        var zombie = new Zombie(EntityTypes.ZOMBIE, programm.level);
        programm.level.addFreshEntity(zombie);
        var blow = programm.level.damageSources().playerAttack(hunter);

        // The killing blow: its die posts the death through the hook NeoFab puts there; a second death of the same victim earns nothing.
        zombie.hurtServer(programm.level, blow, 40.0F);
        // die is called even though the 40-damage blow already killed the zombie, so the total
        // below also proves that the repeated death was ignored.
        zombie.die(blow);

        // The hand-built snapshot below is READY at revision 7, yet its single APPLYING slot is
        // enough for missionAdmitted to refuse.
        assertEquals(10L, CharacterProgressionApi.snapshot(hunter.getUUID()).orElseThrow().lifetimeXp());
        // A mission reward still being applied holds kill XP back.
        assertFalse(CharacterKillXpService.missionAdmitted(new CharacterProgressionApi.MissionSnapshot(
                CharacterProgressionApi.MissionReadStatus.READY, 7L, Optional.of(new PlayerMissionRewardBook.Snapshot(0L,
                List.of(new PlayerMissionRewardBook.Slot("m", MissionRewardReceipt.PhysicalState.APPLYING, null)))),
                Optional.empty())));
    }

    @Test
    void onlyANaturallySpawnedAnimalIsWorthKillXp() {
        var programm = new Programm();
        var hunter = programm.beitreten("herder");
        var blow = programm.level.damageSources().playerAttack(hunter);
        // BREEDING runs first, then NATURAL, each with a new cow. The total of 3 is what one cow
        // earns, so the bred cow earned nothing.
        for (var grund : List.of(EntitySpawnReason.BREEDING, EntitySpawnReason.NATURAL)) {
            var cow = new Cow(EntityTypes.COW, programm.level);
            // NeoFab's MobSpawnGrundMixin records the reason the cow spawns for.
            cow.finalizeSpawn(programm.level, programm.level.getCurrentDifficultyAt(cow.blockPosition()), grund, null);
            programm.level.addFreshEntity(cow);
            // 40 damage is more than a cow's health, so hurtServer alone delivers the kill, with
            // no explicit die call.
            cow.hurtServer(programm.level, blow, 40.0F);
        }

        assertEquals(3L, CharacterProgressionApi.snapshot(hunter.getUUID()).orElseThrow().lifetimeXp());
    }
}
