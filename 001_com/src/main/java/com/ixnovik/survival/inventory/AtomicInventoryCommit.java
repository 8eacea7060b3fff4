/*
 * Applies the planned inventory states of several participants as one unit. commit first asks
 * every participant whether it still matches its snapshot, and returns STALE before anything
 * changes if one does not. It then applies each plan in list order and checks it right away, and
 * checks all of them again after the last apply. Any throwable in that phase is caught. Every
 * participant is then restored in reverse order, and restoration is verified in forward order, so
 * the outcome tells whether every original came back.
 */
package com.ixnovik.survival.inventory;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Wendet mehrere serverseitige Inventarpläne gemeinsam an. Vor der ersten
 * Änderung müssen alle Teilnehmer noch ihrem Snapshot entsprechen; nach dem
 * Anwenden wird jeder Plan erneut gegen seinen geplanten Zustand bestätigt.
 * Scheitert irgendein Participant, werden alle Teilnehmer in umgekehrter
 * Reihenfolge wiederhergestellt.
 */
final class AtomicInventoryCommit {
    enum Status {
        COMMITTED,
        STALE,
        ROLLED_BACK,
        ROLLBACK_FAILED
    }

    /**
     * A COMMITTED outcome never carries a failure. STALE may carry the exception thrown by
     * isCurrent, and the two rollback statuses carry the failure from the apply phase.
     */
    record Outcome(Status status, @Nullable Throwable failure) {
        Outcome {
            Objects.requireNonNull(status, "status");
            if (status == Status.COMMITTED && failure != null) {
                throw new IllegalArgumentException("successful commit cannot carry a failure");
            }
        }

        boolean committed() {
            return status == Status.COMMITTED;
        }

        /**
         * True only for the two rollback statuses, because STALE is returned before any
         * participant is applied.
         */
        boolean mutatedBeforeFailure() {
            return status == Status.ROLLED_BACK || status == Status.ROLLBACK_FAILED;
        }
    }

    /**
     * Besitzt einen Snapshot und den bereits vollständig geplanten Zielzustand.
     */
    interface Participant {
        boolean isCurrent();

        void applyPlanned();

        boolean matchesPlanned();

        void restoreOriginal();

        boolean matchesOriginal();
    }

    private AtomicInventoryCommit() {
    }

    static Outcome commit(List<? extends Participant> participants) {
        // Snapshots the list, so changes to the caller's list cannot affect this run.
        List<? extends Participant> frozen = List.copyOf(participants);
        if (frozen.isEmpty()) {
            throw new IllegalArgumentException("at least one inventory plan is required");
        }

        for (Participant participant : frozen) {
            Objects.requireNonNull(participant, "participant");
            try {
                if (!participant.isCurrent()) {
                    return new Outcome(Status.STALE, null);
                }
            } catch (Throwable failure) {
                return new Outcome(Status.STALE, failure);
            }
        }

        Throwable failure = null;
        try {
            for (Participant participant : frozen) {
                participant.applyPlanned();
                if (!participant.matchesPlanned()) {
                    throw new IllegalStateException("inventory participant rejected its planned state");
                }
            }

            // A later participant may touch the same inventory as an earlier one, so every planned
            // state is checked again after the last apply.
            for (Participant participant : frozen) {
                if (!participant.matchesPlanned()) {
                    throw new IllegalStateException("inventory participant changed during joint commit");
                }
            }

            return new Outcome(Status.COMMITTED, null);
        } catch (Throwable joinedFailure) {
            failure = joinedFailure;
        }

        boolean allOriginalsRestored = true;
        // Restores in reverse order and keeps going past failures, so every participant gets a
        // restore attempt. For example, with three participants where the second fails to apply,
        // restore runs on the third, then the second, then the first.
        for (int i = frozen.size() - 1; i >= 0; i--) {
            try {
                frozen.get(i).restoreOriginal();
            } catch (Throwable restoreFailure) {
                allOriginalsRestored = false;
                addSuppressed(failure, restoreFailure);
            }
        }

        for (Participant participant : frozen) {
            try {
                if (!participant.matchesOriginal()) {
                    allOriginalsRestored = false;
                }
            } catch (Throwable verificationFailure) {
                allOriginalsRestored = false;
                addSuppressed(failure, verificationFailure);
            }
        }

        return new Outcome(
                allOriginalsRestored ? Status.ROLLED_BACK : Status.ROLLBACK_FAILED,
                failure);
    }

    /**
     * Throwable.addSuppressed rejects a throwable suppressing itself, so the same object is never
     * added to itself.
     */
    private static void addSuppressed(Throwable primary, Throwable suppressed) {
        if (primary != suppressed) {
            primary.addSuppressed(suppressed);
        }
    }
}
