/*
 * Follows one read of a held publication from its start to its award. begin refuses empty stacks,
 * spectators and non-creative players whose progression snapshot cannot take an award, and it
 * fixes the completion id and the stack count at start. complete can run only once: it confirms a
 * read through observedRead, then awards non-creative reads through the Owner. The Owner supplies
 * the snapshots and performs the award.
 */
package com.ixnovik.survival.publication;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/** One read attempt of a held publication; it can be completed only once. */
final class PublicationReadAttempt {
    static final int BASE_EXPERIENCE = 50;

    private final Owner owner;
    private final UUID completionId;
    private final int before;
    private final boolean creative;
    private boolean closed;

    private PublicationReadAttempt(Owner owner, UUID completionId, int before, boolean creative) {
        this.owner = owner;
        this.completionId = completionId;
        this.before = before;
        this.creative = creative;
    }

    static Optional<PublicationReadAttempt> begin(Owner owner, Supplier<UUID> completionIds,
            int before, boolean creative, boolean spectator) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(completionIds);
        // A count of zero or less means there is nothing to read.
        if (before <= 0 || spectator) {
            return Optional.empty();
        }
        // Non-creative reads need an owner snapshot that can still accept an award.
        if (!creative) {
            Optional<CharacterProgressionApi.Snapshot> snapshot = owner.snapshot();
            if (snapshot.isEmpty() || !canSubmit(snapshot.get())) {
                return Optional.empty();
            }
        }
        return Optional.of(new PublicationReadAttempt(
                owner, Objects.requireNonNull(completionIds.get()), before, creative));
    }

    private static boolean canSubmit(CharacterProgressionApi.Snapshot snapshot) {
        // Any revision below Long.MAX_VALUE can still be submitted; at Long.MAX_VALUE only a
        // snapshot with level 300 passes.
        return snapshot.revision() < Long.MAX_VALUE || snapshot.level() == 300;
    }

    /** True when one read completed on the original stack in the attempt's game mode. */
    boolean observedRead(int after, boolean particularStack, boolean infiniteMaterials,
            boolean spectator) {
        // The infinite-materials flag must match the mode captured at begin, so changing game mode
        // during the read voids the attempt.
        return !closed && particularStack && !spectator && infiniteMaterials == creative
                && PublicationReadingRewards.completedRead(before, after, creative);
    }

    CharacterProgressionApi.AwardResult complete(int after, boolean particularStack,
            boolean infiniteMaterials, boolean spectator) {
        if (closed) {
            return new CharacterProgressionApi.AwardResult("attempt_closed", 0L, -1L);
        }
        boolean read = observedRead(after, particularStack, infiniteMaterials, spectator);
        // The attempt is closed before the award is tried, so any later call returns
        // attempt_closed, even after a failed or throwing first call.
        closed = true;
        if (!read) {
            return new CharacterProgressionApi.AwardResult("not_consumed", 0L, -1L);
        }
        if (creative) {
            return new CharacterProgressionApi.AwardResult("creative_read", 0L, -1L);
        }
        // The snapshot is fetched again at completion, and its revision goes into the request
        // together with the completion id fixed at begin. The amount is 50 for one consumed item
        // and 0 otherwise.
        Optional<CharacterProgressionApi.Snapshot> snapshot = owner.snapshot()
                .filter(PublicationReadAttempt::canSubmit);
        return snapshot.isEmpty() ? CharacterProgressionApi.AwardResult.unavailable()
                : Objects.requireNonNull(owner.award(new CharacterProgressionApi.AwardRequest(
                CharacterProgressionApi.AwardSource.BOOK_CONSUMED, completionId,
                PublicationReadingRewards.experienceForRead(before, after, false, false),
                snapshot.get().revision())));
    }

    /** Source of progression snapshots and awards for the reading player. */
    interface Owner {
        Optional<CharacterProgressionApi.Snapshot> snapshot();
        CharacterProgressionApi.AwardResult award(CharacterProgressionApi.AwardRequest request);
    }
}
