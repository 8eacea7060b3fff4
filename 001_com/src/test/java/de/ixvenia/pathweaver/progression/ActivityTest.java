package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.progression.tree.CharacterActivityData;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.junit.jupiter.api.Test;

class ActivityTest {
    @Test
    void playedTicksAreWrittenEveryTwoHundredTicksAtRespawnAndAtLogout() {
        var programm = new Programm();
        var player = programm.beitreten("walker");

        programm.ticks(199);
        assertEquals(CharacterActivityData.EMPTY, CharacterProgressionOwner.treeView(player).orElseThrow().activity());
        programm.ticks(6);
        assertEquals(new CharacterActivityData(200L, 200L, 200L),
                CharacterProgressionOwner.treeView(player).orElseThrow().activity());

        player = programm.sterbenUndWiederkommen(player);
        assertEquals(new CharacterActivityData(0L, 205L, 205L),
                CharacterProgressionOwner.treeView(player).orElseThrow().activity());
        // Ticks not yet written are written before the player leaves.
        programm.ticks(3);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, programm.server);
        assertEquals(3L, CharacterProgressionOwner.treeView(player).orElseThrow().activity().lifeTicks());
    }
}
