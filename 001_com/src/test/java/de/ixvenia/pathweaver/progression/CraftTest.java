/*
 * Drives a craft job through CharacterProgressionApi as a station would. Every command goes
 * through send, which takes a fresh craft snapshot and builds the command against that read's
 * owner revision and tracking revision. issuedAndPaid enrolls, issues TERMS and confirms payment,
 * then returns the key of job 1 in the current epoch, and both tests start from that state. One
 * test begins and completes the paid unit, then checks the XP and the closed count. The other
 * holds the craft and checks which commands are still admitted.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.dtccore.api.craft.CharacterCraftContract.Code;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A station's craft commands, routed through b7_core's progression API to the character owner. */
class CraftTest {
    /**
     * Terms shared by every Issue in both tests; the strings "in" and "out" come back in
     * ConfirmPayment and CompleteUnit.
     */
    private static final CharacterCraftContract.Terms TERMS = new CharacterCraftContract.Terms(UUID.randomUUID(),
            "minecraft:overworld", 0L, 1, "b7_survival:bandage", 1, "in", "out");

    @Test
    void aPaidUnitIsCompletedOnceAndEarnsCraftXp() {
        var programm = new Programm();
        var player = programm.beitreten("crafter");
        var key = issuedAndPaid(programm, player);

        // BeginUnit must commit before CompleteUnit, because the attempt that CompleteUnit names
        // exists in the tracking only after the unit has begun.
        assertEquals(Code.COMMITTED, send(programm, player, r -> new CharacterCraftContract.BeginUnit(r, key)).code());
        // While the unit is being applied other writers stay out.
        assertEquals(CharacterProgressionApi.MissionReadStatus.UNAVAILABLE,
                CharacterProgressionApi.missionSnapshot(player.getUUID()).status());
        // The attempt is taken from the first tracked job, the only one issued. orElseThrow fails
        // the test if BeginUnit left no attempt.
        var attempt = CharacterProgressionApi.craftSnapshot(programm.server, player.getUUID())
                .tracking().orElseThrow().jobs().getFirst().attempt().orElseThrow();
        var done = send(programm, player, r -> new CharacterCraftContract.CompleteUnit(r, key, attempt, "out", 1));

        // The committed completion accepts 5 XP and moves closedThrough to 1, covering job 1. The
        // owner's lifetime XP is also 5, so the craft XP reached the character's ledger.
        assertEquals(Code.COMMITTED, done.code());
        assertEquals(5L, done.acceptedXp());
        assertEquals(1L, done.snapshot().tracking().orElseThrow().closedThrough());
        assertEquals(5L, CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().lifetimeXp());
    }

    @Test
    void aHeldCraftAdmitsOnlyCommandsThatCloseJobs() {
        var programm = new Programm();
        var player = programm.beitreten("unsure");
        var key = issuedAndPaid(programm, player);

        // Once Hold commits, Issue and BeginUnit both return RECOVERY_REQUIRED, while BeginCancel
        // still commits.
        assertEquals(Code.COMMITTED, send(programm, player, r -> new CharacterCraftContract.Hold(r, key)).code());
        assertEquals(Code.RECOVERY_REQUIRED, send(programm, player, r -> new CharacterCraftContract.Issue(r, TERMS)).code());
        assertEquals(Code.RECOVERY_REQUIRED, send(programm, player, r -> new CharacterCraftContract.BeginUnit(r, key)).code());
        assertEquals(Code.COMMITTED, send(programm, player, r -> new CharacterCraftContract.BeginCancel(r, key)).code());
    }

    /**
     * Each of the three steps must commit. The epoch is read after Issue, once tracking exists,
     * and is paired with job 1.
     */
    private static CharacterCraftContract.Key issuedAndPaid(Programm programm, ServerPlayer player) {
        assertEquals(Code.COMMITTED, send(programm, player, CharacterCraftContract.Enroll::new).code());
        assertEquals(Code.COMMITTED, send(programm, player, r -> new CharacterCraftContract.Issue(r, TERMS)).code());
        var key = new CharacterCraftContract.Key(CharacterProgressionApi.craftSnapshot(programm.server, player.getUUID())
                .tracking().orElseThrow().epoch(), 1L);
        assertEquals(Code.COMMITTED, send(programm, player, r -> new CharacterCraftContract.ConfirmPayment(r, key, "in")).code());
        return key;
    }

    /** A command built against the revisions of a fresh read, as a station prepares it. */
    private static CharacterCraftContract.Result send(Programm programm, ServerPlayer player,
                                                      Function<CharacterCraftContract.Revisions, CharacterCraftContract.Command> command) {
        // A new read for each command keeps its revisions current with the owner's state. When the
        // read has no tracking, -1 is sent as the tracking revision.
        var read = CharacterProgressionApi.craftSnapshot(programm.server, player.getUUID());
        return CharacterProgressionApi.craft(programm.server, player.getUUID(), command.apply(new CharacterCraftContract.Revisions(
                read.ownerRevision(), read.tracking().map(CharacterCraftContract.Tracking::revision).orElse(-1L))));
    }
}
