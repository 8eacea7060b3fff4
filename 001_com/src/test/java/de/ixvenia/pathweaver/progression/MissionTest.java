/*
 * Sends mission commands through CharacterProgressionApi.mission for a joined player and checks
 * each result's code and the snapshot it carries. The first test covers enrollment and its
 * one-time confirmation within the enrollment's tick. The second loads a saved character whose
 * reward book has one slot. It drives that slot's physical reward through begin and record, then
 * begins again and saves, stops and reloads. The attempt left open comes back UNCERTAIN.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi.MissionResultCode;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.PhysicalState;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** b7_core's mission commands, routed through its progression API to the character owner. */
class MissionTest {
    @Test
    void aPreEnrollmentIsConfirmedOnceAndOnlyWithinTheTickOfTheEnrollment() {
        var programm = new Programm();
        var recruit = programm.beitreten("recruit");
        // Enrollment with a proof id commits and leaves the mission read READY.
        var enrolled = mission(recruit, new CharacterProgressionApi.EnrollMission(
                new CharacterProgressionApi.EnrollmentProof(Optional.of(UUID.randomUUID()))));
        assertEquals(MissionResultCode.COMMITTED, enrolled.code());
        assertEquals(CharacterProgressionApi.MissionReadStatus.READY, enrolled.snapshot().status());
        // The first ConfirmPreEnrollment commits, and a second one for the same enrollment is
        // refused with RECOVERY_REQUIRED.
        assertEquals(MissionResultCode.COMMITTED, mission(recruit, new CharacterProgressionApi.ConfirmPreEnrollment()).code());
        assertEquals(MissionResultCode.RECOVERY_REQUIRED, mission(recruit, new CharacterProgressionApi.ConfirmPreEnrollment()).code());

        // late enrolls, but one tick passes before the confirmation, so it falls outside the
        // enrollment's tick and is refused.
        var late = programm.beitreten("late");
        mission(late, new CharacterProgressionApi.EnrollMission(new CharacterProgressionApi.EnrollmentProof(Optional.of(UUID.randomUUID()))));
        programm.ticks(1);
        assertEquals(MissionResultCode.RECOVERY_REQUIRED, mission(late, new CharacterProgressionApi.ConfirmPreEnrollment()).code());
    }

    @Test
    void aRewardAppliedByThisSessionIsRecordedAndOneLeftApplyingIsHeldAtTheNextLogin() {
        var programm = new Programm();
        // One reward slot named "reward" in state NONE, stored as the save would store it and
        // loaded through CharacterLoadTest.returning.
        var book = new PlayerMissionRewardBook.Snapshot(0L, List.of(new PlayerMissionRewardBook.Slot("reward", PhysicalState.NONE, null)));
        var saved = CharacterProgressionStorage.tree(CharacterTreeOwnerData.newCharacter().withMission(
                new CharacterTreeOwnerData.MissionXp(Optional.of(book), Optional.of(UUID.randomUUID()))));
        var player = CharacterLoadTest.returning(programm, "courier", saved.payloadForSave().orElseThrow());

        // BeginMissionPhysical commits and opens an in-flight attempt on the slot. A
        // RecordMissionPhysical must name that attempt.
        var begun = mission(player, new CharacterProgressionApi.BeginMissionPhysical("reward"));
        assertEquals(MissionResultCode.COMMITTED, begun.code());
        var attempt = begun.snapshot().book().orElseThrow().slots().getFirst().physicalProgress().inFlight().orElseThrow();
        // A completion that names a random attempt id is refused, so only the attempt that was
        // begun can record the reward.
        assertEquals(MissionResultCode.RECOVERY_REQUIRED, mission(player, new CharacterProgressionApi.RecordMissionPhysical("reward",
                new CharacterProgressionApi.PhysicalCompletion(new MissionPhysicalProgress.Attempt(UUID.randomUUID(), 0), 1))).code());
        var recorded = mission(player, new CharacterProgressionApi.RecordMissionPhysical("reward",
                new CharacterProgressionApi.PhysicalCompletion(attempt, 1)));
        // Recording with the in-flight attempt commits and moves the slot to APPLIED.
        assertEquals(MissionResultCode.COMMITTED, recorded.code());
        assertEquals(PhysicalState.APPLIED, recorded.snapshot().book().orElseThrow().slots().getFirst().physical());

        // Begun again, then the server goes down; the attempt has no session after the next login.
        mission(player, new CharacterProgressionApi.BeginMissionPhysical("reward"));
        // The attachment is read before stoppen, so its save payload holds the attempt begun just
        // above.
        var stored = player.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
        programm.stoppen();
        var next = new Programm();
        // The payload is loaded into a new Programm, and the slot's state is read right after the
        // login.
        var back = CharacterLoadTest.returning(next, "courier", stored.payloadForSave().orElseThrow());
        assertEquals(PhysicalState.UNCERTAIN, CharacterProgressionApi.missionSnapshot(back.getUUID())
                .book().orElseThrow().slots().getFirst().physical());
    }

    /**
     * Sends the command for the player's UUID. The result carries the code and the snapshot the
     * tests inspect.
     */
    private static CharacterProgressionApi.MissionResult mission(ServerPlayer player,
                                                                 CharacterProgressionApi.MissionCommand command) {
        return CharacterProgressionApi.mission(player.getUUID(), command);
    }
}
