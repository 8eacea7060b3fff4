/*
 * Follows the activity record in the character tree as the server ticks. One test shows when it is
 * written: nothing by tick 199, a write at 200, a write at respawn that restarts the first field,
 * and a write at logout. The other test begins a mission reward and shows the respawn write held
 * back until the reward is locked and the player disconnects.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.PhysicalState;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.pathweaver.progression.tree.CharacterActivityData;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.junit.jupiter.api.Test;

class ActivityTest {
    @Test
    void playedTicksAreWrittenEveryTwoHundredTicksAtRespawnAndAtLogout() {
        var programm = new Programm();
        var player = programm.beitreten("walker");

        programm.ticks(199);
        // After 199 ticks nothing has been written yet, so the record still equals EMPTY.
        assertEquals(CharacterActivityData.EMPTY, CharacterProgressionOwner.treeView(player).orElseThrow().activity());
        programm.ticks(6);
        // Six more ticks cross tick 200, yet all three fields hold 200, the count at the write,
        // not the 205 ticks played.
        assertEquals(new CharacterActivityData(200L, 200L, 200L),
                CharacterProgressionOwner.treeView(player).orElseThrow().activity());

        player = programm.sterbenUndWiederkommen(player);
        // Respawn writes all 205 played ticks into the second and third fields, and the first
        // field starts again at 0.
        assertEquals(new CharacterActivityData(0L, 205L, 205L),
                CharacterProgressionOwner.treeView(player).orElseThrow().activity());
        // Ticks not yet written are written before the player leaves.
        programm.ticks(3);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, programm.server);
        // Three ticks after respawn, too few for the 200-tick write, still show up once the
        // disconnect handler has run.
        assertEquals(3L, CharacterProgressionOwner.treeView(player).orElseThrow().activity().lifeTicks());
    }

    @Test
    void aRespawnWhileAMissionRewardIsBeingAppliedIsWrittenOnceTheRewardIsSettled() {
        var programm = new Programm();
        var book = new PlayerMissionRewardBook.Snapshot(0L, List.of(new PlayerMissionRewardBook.Slot("reward", PhysicalState.NONE, null)));
        var saved = CharacterProgressionStorage.tree(CharacterTreeOwnerData.newCharacter().withMission(
                new CharacterTreeOwnerData.MissionXp(Optional.of(book), Optional.of(UUID.randomUUID()))));
        var player = CharacterLoadTest.returning(programm, "courier", saved.payloadForSave().orElseThrow());
        CharacterProgressionApi.mission(player.getUUID(), new CharacterProgressionApi.BeginMissionPhysical("reward"));
        programm.ticks(5);

        // The reward still being applied holds the activity write at the respawn back; the new life is written once
        // the reward is settled, here at the logout.
        player = programm.sterbenUndWiederkommen(player);
        CharacterProgressionApi.mission(player.getUUID(), new CharacterProgressionApi.LockMissionUncertain("reward"));
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, programm.server);

        // Only the 5 ticks from before death are written, with the new life at 0, even though the
        // write came only at logout.
        assertEquals(new CharacterActivityData(0L, 5L, 5L), CharacterProgressionOwner.treeView(player).orElseThrow().activity());
    }
}
