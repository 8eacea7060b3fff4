// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api.craft;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The contract between a crafting station and the character's progression owner: the owner
 * tracks each paid craft job per character, and stations send it commands bound to the revisions
 * they last read. The values are plain; what a command does is up to the owner.
 */
public final class CharacterCraftContract {
    private CharacterCraftContract() {
    }

    public enum ReadStatus {
        UNAVAILABLE,
        LEGACY_OWNER,
        UNTRACKED,
        READY
    }

    public enum Phase {
        PAYMENT_PENDING,
        READY,
        APPLYING,
        CANCELLING,
        COMPLETED,
        CANCELLED
    }

    public enum AttemptKind {
        UNIT,
        CANCEL
    }

    public enum Code {
        COMMITTED,
        CONFLICT,
        FAILED_BEFORE_COMMIT,
        RECOVERY_REQUIRED,
        REVISION_EXHAUSTED,
        UNKNOWN_AFTER_COMMIT,
        UNAVAILABLE
    }

    /** The owner and tracking revisions a command was prepared against. */
    public record Revisions(long ownerRevision, long trackingRevision) {
    }

    /** A job's identity: the tracking epoch and its sequence in it. */
    public record Key(UUID epoch, long sequence) {
    }

    /** What a job was paid for and where. */
    public record Terms(UUID stationId, String dimension, long position, int profileVersion, String recipeId, int units,
                        String inputsDigest, String outputDigest) {
    }

    /** One open attempt on a job: a unit being applied or a cancellation. */
    public record Attempt(UUID id, AttemptKind kind, int unit) {
    }

    public record Job(long sequence, UUID jobId, UUID owner, String recipe, Terms terms, Phase phase,
                      int completedUnits, Optional<Attempt> attempt) {
    }

    public record Tracking(UUID player, UUID epoch, long revision, long closedThrough, List<Job> jobs) {
        public Tracking {
            jobs = List.copyOf(jobs);
        }
    }

    public record Snapshot(ReadStatus status, long ownerRevision, Optional<Tracking> tracking) {
        public static Snapshot unavailable() {
            return new Snapshot(ReadStatus.UNAVAILABLE, -1L, Optional.empty());
        }
    }

    public record Result(Code code, Snapshot snapshot, long acceptedXp) {
        public static Result unavailable() {
            return new Result(Code.UNAVAILABLE, Snapshot.unavailable(), 0L);
        }
    }

    public sealed interface Command permits Enroll, Issue, ConfirmPayment, AbortUnpaid, BeginUnit, CompleteUnit,
            BeginCancel, ConfirmCancel, Hold {
        Revisions revisions();
    }

    public record Enroll(Revisions revisions) implements Command {
    }

    public record Issue(Revisions revisions, Terms terms) implements Command {
    }

    public record ConfirmPayment(Revisions revisions, Key key, String inputsDigest) implements Command {
    }

    public record AbortUnpaid(Revisions revisions, Key key) implements Command {
    }

    public record BeginUnit(Revisions revisions, Key key) implements Command {
    }

    public record CompleteUnit(Revisions revisions, Key key, Attempt attempt, String outputDigest, int outputCount)
            implements Command {
    }

    public record BeginCancel(Revisions revisions, Key key) implements Command {
    }

    public record ConfirmCancel(Revisions revisions, Key key, Attempt attempt, String inputsDigest, int units)
            implements Command {
    }

    public record Hold(Revisions revisions, Key key) implements Command {
    }
}
