/*
 * Wraps CharacterProgressionApi reads and craft commands so they take effect only for a player who
 * passes current(). read returns the API snapshot only if the player still passes current() after
 * the call. call is compare-and-act: it runs only when the observed snapshot equals a fresh read
 * and the command's revisions match it, and it returns the result only if that result's snapshot
 * equals a new read. job, at and completed match a snapshot against local StationCraftEvidence,
 * and hold uses them to send a Hold command.
 */
package com.ixnovik.survival.station;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.craft.CharacterCraftContract;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Guards DTC-Core craft calls so they only run for the current, live owner on the server thread. */
final class StationCraftOwnerAccess {
    private StationCraftOwnerAccess() {}

    static boolean current(ServerLevel level, ServerPlayer player) {
        return level.getServer().isSameThread()
                && player.level() == level
                && !player.isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && !player.hasInfiniteMaterials()
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    static CharacterCraftContract.Snapshot read(ServerLevel level, ServerPlayer player) {
        if (!current(level, player)) return CharacterCraftContract.Snapshot.unavailable();
        try {
            var snapshot = CharacterProgressionApi.craftSnapshot(level.getServer(), player.getUUID());
            // The check is repeated after the API call, so a snapshot is returned only if the
            // player still passes current() afterwards.
            return current(level, player) ? snapshot : CharacterCraftContract.Snapshot.unavailable();
        } catch (RuntimeException ignored) { return CharacterCraftContract.Snapshot.unavailable(); }
    }

    static CharacterCraftContract.Revisions revisions(CharacterCraftContract.Snapshot snapshot) {
        return new CharacterCraftContract.Revisions(snapshot.ownerRevision(),
                snapshot.tracking().map(CharacterCraftContract.Tracking::revision).orElse(-1L));
    }

    static CharacterCraftContract.Result call(ServerLevel level, ServerPlayer player,
            CharacterCraftContract.Snapshot observed, CharacterCraftContract.Command command) {
        // If anything changed between observing the snapshot and this call, or the command was
        // built from other revisions, nothing is sent and the result is unavailable.
        if (!observed.equals(read(level, player)) || !command.revisions().equals(revisions(observed))) {
            return CharacterCraftContract.Result.unavailable();
        }
        try {
            var result = CharacterProgressionApi.craft(level.getServer(), player.getUUID(), command);
            // A result whose snapshot differs from a fresh read is replaced by unavailable, even
            // though the API call itself returned.
            return current(level, player) && result.snapshot().equals(read(level, player))
                    ? result : CharacterCraftContract.Result.unavailable();
        } catch (RuntimeException ignored) { return CharacterCraftContract.Result.unavailable(); }
    }

    static Optional<CharacterCraftContract.Job> job(CharacterCraftContract.Snapshot snapshot, UUID player,
            StationCraftEvidence expected) {
        // A job matches only when tracking belongs to the same player and epoch, and the job has
        // the evidence's sequence, id and exact terms.
        return snapshot.tracking()
                .filter(tracking -> tracking.player().equals(player)
                        && tracking.epoch().equals(expected.key().epoch()))
                .flatMap(tracking -> tracking.jobs().stream()
                .filter(job -> job.sequence() == expected.key().sequence()
                        && job.jobId().equals(expected.jobId())
                        && job.terms().equals(expected.terms()))
                .findFirst());
    }

    static boolean at(CharacterCraftContract.Snapshot snapshot, UUID player, StationCraftEvidence expected,
            CharacterCraftContract.Phase phase) {
        // Requires a READY read, the given phase and a remote completed-unit count equal to the
        // local one.
        return snapshot.status() == CharacterCraftContract.ReadStatus.READY
                && job(snapshot, player, expected).filter(job -> job.phase() == phase
                && job.completedUnits() == expected.completed()).isPresent();
    }

    static boolean completed(CharacterCraftContract.Result result, UUID player, StationCraftEvidence expected) {
        if (result.code() != CharacterCraftContract.Code.COMMITTED
                || result.snapshot().status() != CharacterCraftContract.ReadStatus.READY) return false;
        Optional<CharacterCraftContract.Tracking> tracking = result.snapshot().tracking();
        if (tracking.isEmpty() || !tracking.orElseThrow().player().equals(player)
                || !tracking.orElseThrow().epoch().equals(expected.key().epoch())) return false;
        // For a finished record (completed == units), success means tracking has closed through
        // this sequence or the job shows COMPLETED. Otherwise the job must be READY at the same
        // count; with units 4 and completed 2, the job must read READY with 2 units.
        return expected.completed() == expected.terms().units()
                ? tracking.orElseThrow().closedThrough() >= expected.key().sequence()
                        || at(result.snapshot(), player, expected, CharacterCraftContract.Phase.COMPLETED)
                : at(result.snapshot(), player, expected, CharacterCraftContract.Phase.READY);
    }

    static void hold(ServerLevel level, ServerPlayer player, StationCraftEvidence evidence) {
        CharacterCraftContract.Snapshot snapshot = read(level, player);
        // Without a matching job nothing is sent, and the outcome of the hold command is not
        // checked.
        if (job(snapshot, player.getUUID(), evidence).isEmpty()) return;
        call(level, player, snapshot, new CharacterCraftContract.Hold(revisions(snapshot), evidence.key()));
    }
}
