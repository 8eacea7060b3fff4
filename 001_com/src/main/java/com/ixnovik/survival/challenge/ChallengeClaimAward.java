/*
 * Runs a challenge claim from start to finish. It checks the player's stored state, then checks
 * whether the progression owner can take an award, then saves the claimed state, and pays the XP
 * reward only after that. Store and Owner stand in for persistence and the progression service, so
 * claim keeps no state of its own. The order matters: nothing is saved unless the preflight is
 * ready, and nothing is paid unless the save reached the store. Every outcome other than CLAIMED
 * returns the previous data unchanged.
 */
package com.ixnovik.survival.challenge;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

final class ChallengeClaimAward {
    static final String READY = "ready";
    static final String CREATIVE = "creative";
    static final String OWNER_UNAVAILABLE = "owner_unavailable";
    static final String UNCERTAIN = "uncertain";

    private ChallengeClaimAward() {}

    static Claim claim(
            ChallengeData previous,
            TutorialChallenge challenge,
            UUID playerId,
            Owner owner,
            boolean creativeSource,
            boolean moddedPlayer,
            Store store) {
        Objects.requireNonNull(previous);
        Objects.requireNonNull(challenge);
        Objects.requireNonNull(store);
        // The checks run in a fixed order, so a locked challenge reports LOCKED even when it is
        // also incomplete.
        if (!previous.isUnlocked(challenge)) {
            return new Claim(ChallengeActionOutcome.LOCKED, previous, null, null);
        }
        if (previous.isClaimed(challenge.id())) {
            return new Claim(ChallengeActionOutcome.ALREADY_CLAIMED, previous, null, null);
        }
        if (!previous.isComplete(challenge)) {
            return new Claim(ChallengeActionOutcome.NOT_COMPLETE, previous, null, null);
        }

        // The owner is queried only after the state checks pass. A non-ready preflight maps to
        // CREATIVE only for the creative code; every other code, including an unavailable owner,
        // maps to UNAVAILABLE.
        Preflight preflight = preflight(owner, creativeSource, moddedPlayer);
        if (!preflight.ready()) {
            ChallengeActionOutcome outcome = CREATIVE.equals(preflight.code())
                    ? ChallengeActionOutcome.CREATIVE
                    : ChallengeActionOutcome.UNAVAILABLE;
            return new Claim(outcome, previous, null, null);
        }

        ChallengeData updated = previous.markClaimed(challenge);
        // markClaimed returns the same instance when the challenge is already claimed or
        // incomplete. Identity is the signal here, and the store is never touched in that case.
        if (updated == previous) {
            return new Claim(ChallengeActionOutcome.NOT_COMPLETE, previous, null, null);
        }
        Persist persist = install(store, previous, updated);
        if (persist == Persist.NOT_SAVED) {
            return new Claim(ChallengeActionOutcome.NOT_SAVED, previous, null, persist);
        }
        if (persist == Persist.UNCERTAIN) {
            return new Claim(ChallengeActionOutcome.CLAIM_UNCERTAIN, previous, null, persist);
        }

        // This point is reached for both SAVED and SAVED_SYNC_FAILED. The claim reports CLAIMED
        // with the updated data whatever code the award result carries, so callers use credited or
        // atCap to read how the payment went.
        CharacterProgressionApi.AwardResult result = pay(
                owner,
                completionId(playerId, challenge.id()),
                challenge.xpReward(),
                preflight.revision());
        return new Claim(ChallengeActionOutcome.CLAIMED, updated, result, persist);
    }

    /*
     * A failed install is classified by reading the store back: the updated
     * state means it was saved but the sync failed, the previous state means
     * nothing was saved, and anything else is uncertain.
     */
    static Persist install(Store store, ChallengeData previous, ChallengeData updated) {
        try {
            store.install(updated);
            return Persist.SAVED;
        } catch (RuntimeException exception) {
            ChallengeData current;
            try {
                current = store.current();
            } catch (RuntimeException readbackException) {
                return Persist.UNCERTAIN;
            }
            // Both comparisons are by identity, so the store must hand back the exact instance it
            // was given or already held. An equal but distinct copy counts as UNCERTAIN.
            if (current == updated) {
                return Persist.SAVED_SYNC_FAILED;
            }
            return current == previous ? Persist.NOT_SAVED : Persist.UNCERTAIN;
        }
    }

    /**
     * Deterministic per player and challenge, so a repeated claim maps to the
     * same award id.
     */
    static UUID completionId(UUID playerId, String challengeId) {
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(challengeId);
        // A fixed prefix, the player UUID and the challenge id are joined and hashed by
        // nameUUIDFromBytes into a version 3 UUID.
        String name = "b7_survival:challenge_claimed:" + playerId + ":" + challengeId;
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    static Preflight preflight(Owner owner, boolean creativeSource, boolean moddedPlayer) {
        Objects.requireNonNull(owner);
        // Creative or modded sources are refused before the owner is queried, with revision -1.
        if (creativeSource || moddedPlayer) {
            return new Preflight(CREATIVE, -1L);
        }
        Optional<CharacterProgressionApi.Snapshot> snapshot;
        try {
            snapshot = owner.snapshot();
        } catch (RuntimeException exception) {
            return new Preflight(OWNER_UNAVAILABLE, -1L);
        }
        // A null Optional from the owner is treated the same as an empty one.
        if (snapshot == null || snapshot.isEmpty()) {
            return new Preflight(OWNER_UNAVAILABLE, -1L);
        }
        // claim carries this snapshot revision into the award request.
        return new Preflight(READY, snapshot.orElseThrow().revision());
    }

    static CharacterProgressionApi.AwardResult pay(Owner owner, UUID completionId, int amount, long snapshotRevision) {
        Objects.requireNonNull(owner);
        CharacterProgressionApi.AwardResult result;
        try {
            result = owner.award(new CharacterProgressionApi.AwardRequest(
                    CharacterProgressionApi.AwardSource.CHALLENGE_CLAIMED,
                    completionId,
                    amount,
                    snapshotRevision));
        } catch (RuntimeException exception) {
            // A thrown exception and a null result both become an uncertain result with 0 and -1,
            // so pay never returns null.
            return new CharacterProgressionApi.AwardResult(UNCERTAIN, 0L, -1L);
        }
        return result == null ? new CharacterProgressionApi.AwardResult(UNCERTAIN, 0L, -1L) : result;
    }

    static boolean credited(CharacterProgressionApi.AwardResult result) {
        // Only awarded and already_applied count as credited; uncertain and every other code do
        // not.
        return result != null
                && ("awarded".equals(result.code())
                        || "already_applied".equals(result.code()));
    }

    static boolean atCap(CharacterProgressionApi.AwardResult result) {
        return result != null && "at_cap".equals(result.code());
    }

    enum Persist {
        SAVED,
        SAVED_SYNC_FAILED,
        NOT_SAVED,
        UNCERTAIN;

        boolean spent() {
            // True when the claimed state reached the store, even if the sync that followed
            // failed.
            return this == SAVED || this == SAVED_SYNC_FAILED;
        }
    }

    interface Store {
        void install(ChallengeData data);

        ChallengeData current();
    }

    record Preflight(String code, long revision) {
        boolean ready() {
            return READY.equals(code);
        }
    }

    /**
     * result stays null unless pay ran, and persist stays null unless install ran.
     */
    record Claim(
            ChallengeActionOutcome outcome,
            ChallengeData data,
            CharacterProgressionApi.AwardResult result,
            Persist persist) {}

    interface Owner {
        Optional<CharacterProgressionApi.Snapshot> snapshot();

        CharacterProgressionApi.AwardResult award(CharacterProgressionApi.AwardRequest request);
    }
}
