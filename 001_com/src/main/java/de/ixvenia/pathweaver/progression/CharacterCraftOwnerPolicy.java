/*
 * The owner's side of b7_core's craft contract for a character tree. After enrolling, the tree
 * keeps a tracking: an epoch and the character's paid station jobs in sequence. A job is issued
 * awaiting payment, becomes ready once paid (or is aborted unpaid), and then runs unit by unit:
 * BeginUnit opens an attempt that CompleteUnit closes with the unit's output, earning
 * CRAFT_XP_PER_UNIT. BeginCancel and ConfirmCancel close a job early without XP. Finished jobs
 * leave the tracking in sequence order, raising closedThrough. Every command names the owner and
 * tracking revisions it was prepared against; any other revision is a conflict. A hold (after an
 * uncertain outcome on the station's side) admits only commands that close jobs, and clears once
 * none is open. While an attempt is open the craft is critical and other writers stay out.
 */
package de.ixvenia.pathweaver.progression;

import com.ixnovik.survival.xp.WorldXpAwards;

import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftPolicy;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * prepare builds its results from new lists and records and writes nothing itself; storing the
 * resulting state is left to the caller.
 */
final class CharacterCraftOwnerPolicy {
    /**
     * Example: a three-unit job earns 15 XP across its three completions, less if the level cap
     * accepts less.
     */
    static final long CRAFT_XP_PER_UNIT = 5L;
    /** Open jobs a character may have at once. */
    static final int MAX_JOBS = 64;

    private CharacterCraftOwnerPolicy() {}

    /**
     * An untracked character belongs to any non-null player, so Enroll is not blocked; once
     * tracked, only the enrolled player matches.
     */
    static boolean belongsTo(CharacterTreeOwnerData data, UUID playerId) {
        return playerId != null && data.craftXp().active().map(tracking -> tracking.player().equals(playerId)).orElse(true);
    }

    static boolean held(CharacterTreeOwnerData data) {
        return data.craftXp().held();
    }

    /**
     * True between BeginUnit and CompleteUnit or between BeginCancel and ConfirmCancel on any job;
     * false when untracked.
     */
    static boolean critical(CharacterTreeOwnerData data) {
        return data.craftXp().active().map(tracking -> tracking.jobs().stream()
                .anyMatch(job -> job.attempt().isPresent())).orElse(false);
    }

    /**
     * The two commands that open an attempt; needsLive lists the two that close one, and
     * CharacterCraftLiveSession.authorizes pairs them.
     */
    static boolean startsLive(CharacterCraftContract.Command command) {
        return command instanceof CharacterCraftContract.BeginUnit || command instanceof CharacterCraftContract.BeginCancel;
    }

    static boolean needsLive(CharacterCraftContract.Command command) {
        return command instanceof CharacterCraftContract.CompleteUnit
                || command instanceof CharacterCraftContract.ConfirmCancel;
    }

    /** Commands that close jobs, the only ones a hold admits. */
    private static boolean closing(CharacterCraftContract.Command command) {
        // Enroll, Issue, ConfirmPayment, BeginUnit and CompleteUnit are refused while held. Hold
        // is listed, so a second Hold is admitted here and then refused in prepare.
        return command instanceof CharacterCraftContract.AbortUnpaid || command instanceof CharacterCraftContract.BeginCancel
                || command instanceof CharacterCraftContract.ConfirmCancel || command instanceof CharacterCraftContract.Hold;
    }

    /**
     * Mission state is checked first, then the hold; live authorization only matters for
     * CompleteUnit and ConfirmCancel.
     */
    static boolean admitted(CharacterTreeOwnerData data, CharacterCraftContract.Command command, boolean missionClear,
                            boolean liveAuthorized) {
        if (!missionClear) return false;
        if (held(data) && !closing(command)) return false;
        return !needsLive(command) || liveAuthorized;
    }

    static CharacterCraftContract.Snapshot snapshot(CharacterTreeOwnerData data, boolean recovery) {
        // READY when tracked, UNTRACKED otherwise; the revision reported is the owner ledger's,
        // and the tracking is returned as it is.
        return new CharacterCraftContract.Snapshot(data.craftXp().active().isPresent()
                ? CharacterCraftContract.ReadStatus.READY : CharacterCraftContract.ReadStatus.UNTRACKED,
                data.ledger().revision(), data.craftXp().active());
    }

    /**
     * fresh becomes the epoch on Enroll and the attempt id on BeginUnit and BeginCancel, which
     * refuse when it is null. Every refusal returns the original data with CONFLICT.
     */
    static CharacterCraftPolicy.Result prepare(UUID playerId, CharacterTreeOwnerData data,
                                               CharacterCraftContract.Command command, UUID fresh) {
        Optional<CharacterCraftContract.Tracking> active = data.craftXp().active();
        // An untracked character's tracking revision counts as -1, so Enroll must carry (ledger
        // revision, -1); the new tracking starts at revision 0 with closedThrough 0.
        CharacterCraftContract.Revisions expected = new CharacterCraftContract.Revisions(data.ledger().revision(),
                active.map(CharacterCraftContract.Tracking::revision).orElse(-1L));
        if (!expected.equals(command.revisions())) return unchanged(data);
        if (command instanceof CharacterCraftContract.Enroll) {
            if (active.isPresent()) return unchanged(data);
            return changed(data, new CharacterCraftContract.Tracking(playerId, fresh, 0L, 0L, List.of()), false, 0L);
        }
        if (active.isEmpty()) return unchanged(data);
        CharacterCraftContract.Tracking tracking = active.orElseThrow();
        if (command instanceof CharacterCraftContract.Issue issue) {
            // Refused at MAX_JOBS open jobs or for a job of zero or fewer units.
            if (tracking.jobs().size() >= MAX_JOBS || issue.terms().units() <= 0) return unchanged(data);
            // Example: closedThrough 4 with no jobs gives 5; jobs with sequences 5 and 6 give 7.
            // addExact throws instead of wrapping on overflow.
            long sequence = Math.addExact(tracking.jobs().isEmpty() ? tracking.closedThrough()
                    : tracking.jobs().getLast().sequence(), 1L);
            // A name-based UUID, so the same epoch and sequence always give the same job id.
            UUID jobId = UUID.nameUUIDFromBytes((tracking.epoch() + "/" + sequence).getBytes(StandardCharsets.UTF_8));
            List<CharacterCraftContract.Job> jobs = new ArrayList<>(tracking.jobs());
            // A new job starts unpaid with no completed units and no attempt.
            jobs.add(new CharacterCraftContract.Job(sequence, jobId, playerId, issue.terms().recipeId(), issue.terms(),
                    CharacterCraftContract.Phase.PAYMENT_PENDING, 0, Optional.empty()));
            return changed(data, with(tracking, jobs), data.craftXp().held(), 0L);
        }
        // Enroll and Issue returned above; any other command type gets a null key and a conflict.
        CharacterCraftContract.Key key = switch (command) {
            case CharacterCraftContract.ConfirmPayment c -> c.key();
            case CharacterCraftContract.AbortUnpaid c -> c.key();
            case CharacterCraftContract.BeginUnit c -> c.key();
            case CharacterCraftContract.CompleteUnit c -> c.key();
            case CharacterCraftContract.BeginCancel c -> c.key();
            case CharacterCraftContract.ConfirmCancel c -> c.key();
            case CharacterCraftContract.Hold c -> c.key();
            default -> null;
        };
        // A key from an earlier epoch misses even if its sequence matches, and so does the
        // sequence of a job already closed out of the tracking.
        int index = key == null || !key.epoch().equals(tracking.epoch()) ? -1 : indexOf(tracking, key.sequence());
        if (index < 0) return unchanged(data);
        CharacterCraftContract.Job job = tracking.jobs().get(index);
        CharacterCraftContract.Phase phase = job.phase();
        CharacterCraftContract.Job next = null;
        long xp = 0L;
        boolean held = data.craftXp().held();
        switch (command) {
            case CharacterCraftContract.ConfirmPayment c -> {
                // Payment must present the inputs digest recorded when the job was issued.
                if (phase == CharacterCraftContract.Phase.PAYMENT_PENDING && job.terms().inputsDigest().equals(c.inputsDigest())) {
                    next = job(job, CharacterCraftContract.Phase.READY, job.completedUnits(), Optional.empty());
                }
            }
            case CharacterCraftContract.AbortUnpaid c -> {
                if (phase == CharacterCraftContract.Phase.PAYMENT_PENDING) {
                    next = job(job, CharacterCraftContract.Phase.CANCELLED, job.completedUnits(), Optional.empty());
                }
            }
            case CharacterCraftContract.BeginUnit c -> {
                // The attempt records the index of the unit being made; example: a three-unit job
                // with one unit done opens an attempt for unit 1 and moves to APPLYING.
                if (phase == CharacterCraftContract.Phase.READY && job.completedUnits() < job.terms().units() && fresh != null) {
                    next = job(job, CharacterCraftContract.Phase.APPLYING, job.completedUnits(), Optional.of(
                            new CharacterCraftContract.Attempt(fresh, CharacterCraftContract.AttemptKind.UNIT, job.completedUnits())));
                }
            }
            case CharacterCraftContract.CompleteUnit c -> {
                // Must present exactly the open attempt, the issued output digest and a positive
                // count. Example: units 3, completed 2 becomes completed 3, COMPLETED, with 5 XP;
                // before the last unit the job returns to READY.
                if (phase == CharacterCraftContract.Phase.APPLYING && job.attempt().equals(Optional.of(c.attempt()))
                        && job.terms().outputDigest().equals(c.outputDigest()) && c.outputCount() > 0) {
                    int completed = job.completedUnits() + 1;
                    next = job(job, completed >= job.terms().units() ? CharacterCraftContract.Phase.COMPLETED
                            : CharacterCraftContract.Phase.READY, completed, Optional.empty());
                    xp = CRAFT_XP_PER_UNIT;
                }
            }
            case CharacterCraftContract.BeginCancel c -> {
                // Only from READY, so not while unpaid (AbortUnpaid covers that) and not while a
                // unit attempt is open.
                if (phase == CharacterCraftContract.Phase.READY && fresh != null) {
                    next = job(job, CharacterCraftContract.Phase.CANCELLING, job.completedUnits(), Optional.of(
                            new CharacterCraftContract.Attempt(fresh, CharacterCraftContract.AttemptKind.CANCEL, job.completedUnits())));
                }
            }
            case CharacterCraftContract.ConfirmCancel c -> {
                // The cancelled units must equal the units not yet made; example: a five-unit job
                // with two done needs units 3.
                if (phase == CharacterCraftContract.Phase.CANCELLING && job.attempt().equals(Optional.of(c.attempt()))
                        && job.terms().inputsDigest().equals(c.inputsDigest())
                        && c.units() == job.terms().units() - job.completedUnits()) {
                    next = job(job, CharacterCraftContract.Phase.CANCELLED, job.completedUnits(), Optional.empty());
                }
            }
            case CharacterCraftContract.Hold c -> {
                // The job stays as it is, yet the command succeeds and raises the tracking
                // revision; once held, a further Hold is a conflict. Any job in the tracking can
                // serve as its key.
                if (!held) {
                    next = job;
                    held = true;
                }
            }
            default -> {
            }
        }
        if (next == null) return unchanged(data);
        // The job is replaced in a copy, and with then drops finished jobs from the front.
        List<CharacterCraftContract.Job> jobs = new ArrayList<>(tracking.jobs());
        jobs.set(index, next);
        return changed(data, with(tracking, jobs), held, xp);
    }

    static CharacterCraftContract.Code resultCode(CharacterCraftContract.Code code) {
        // The code is passed through unchanged.
        return code;
    }

    static CharacterCraftContract.Code installationCode(boolean currentPlayer, boolean authority,
                                                        CharacterProgressionStorage expected,
                                                        CharacterProgressionStorage actual) {
        // COMMITTED only when all three checks hold, the storages compared by identity; any
        // failing check gives UNKNOWN_AFTER_COMMIT.
        return currentPlayer && authority && expected == actual ? CharacterCraftContract.Code.COMMITTED
                : CharacterCraftContract.Code.UNKNOWN_AFTER_COMMIT;
    }

    private static int indexOf(CharacterCraftContract.Tracking tracking, long sequence) {
        // Linear search by sequence; -1 when no job has it. Issue takes one above the last
        // sequence, so no two jobs in a tracking share one.
        for (int index = 0; index < tracking.jobs().size(); index++) {
            if (tracking.jobs().get(index).sequence() == sequence) return index;
        }
        return -1;
    }

    private static CharacterCraftContract.Job job(CharacterCraftContract.Job job, CharacterCraftContract.Phase phase,
                                                  int completed, Optional<CharacterCraftContract.Attempt> attempt) {
        // Keeps the job's sequence, id, owner, recipe and terms; only phase, completed units and
        // attempt change.
        return new CharacterCraftContract.Job(job.sequence(), job.jobId(), job.owner(), job.recipe(), job.terms(), phase,
                completed, attempt);
    }

    /** Finished jobs at the front leave the tracking; the tracking revision rises. */
    private static CharacterCraftContract.Tracking with(CharacterCraftContract.Tracking tracking,
                                                        List<CharacterCraftContract.Job> jobs) {
        long closedThrough = tracking.closedThrough();
        // Stops at the first open job; example: jobs 5 COMPLETED, 6 READY, 7 CANCELLED remove only
        // 5, set closedThrough to 5, and keep 7 until 6 finishes.
        while (!jobs.isEmpty() && (jobs.getFirst().phase() == CharacterCraftContract.Phase.COMPLETED
                || jobs.getFirst().phase() == CharacterCraftContract.Phase.CANCELLED)) {
            closedThrough = jobs.removeFirst().sequence();
        }
        // The revision rises by one on every change, including a Hold that leaves the jobs as they
        // were.
        return new CharacterCraftContract.Tracking(tracking.player(), tracking.epoch(),
                Math.addExact(tracking.revision(), 1L), closedThrough, jobs);
    }

    /** The hold clears once no job is left open; XP is accepted up to the level cap. */
    private static CharacterCraftPolicy.Result changed(CharacterTreeOwnerData data, CharacterCraftContract.Tracking tracking,
                                                       boolean held, long xp) {
        // WorldXpAwards applies the cap; the accepted XP it returns can be lower than the XP asked
        // for, and is 0 when no XP was earned.
        LevelProgressionRules.Award award = WorldXpAwards.award(data.ledger().lifetimeXp(),
                data.ledger().lifetimeXp() + xp);
        // The hold stays set only while the tracking still holds a job.
        CharacterTreeOwnerData next = data.withCraft(new CharacterCraftPolicy.State(Optional.of(tracking),
                held && !tracking.jobs().isEmpty())).withLedger(data.ledger().withXp(award.afterXp()));
        return new CharacterCraftPolicy.Result(next, true, CharacterCraftContract.Code.COMMITTED, award.acceptedXp());
    }

    private static CharacterCraftPolicy.Result unchanged(CharacterTreeOwnerData data) {
        // Used for every refusal, including a revision mismatch, an unknown key or a phase that
        // does not fit the command.
        return new CharacterCraftPolicy.Result(data, false, CharacterCraftContract.Code.CONFLICT, 0L);
    }
}
