/*
 * Releasing a character into the skill tree. A player with no progression at all starts a new
 * tree; a schema-1 owner is released into a tree that keeps its lifetime XP and returns its level
 * points (see CharacterTreeOwnerData.released). A request pins the exact storage and legacy
 * attachment it was made for; prepare refuses it when either was replaced or the load proof no
 * longer authorizes them.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.Optional;
import java.util.UUID;

public final class CharacterTreeReleasePolicy {
    private CharacterTreeReleasePolicy() {}

    public static Decision prepare(UUID playerId, CharacterProgressionStorage current, ProgressionData legacy,
                                   CharacterLoadProvenance.ReleaseObservation observation, Request request) {
        if (!request.playerId().equals(playerId) || request.expected() != current || request.expectedLegacy() != legacy
                || !observation.authorizes(current, legacy)) {
            return new Decision(Status.STALE, null);
        }
        if (current == null) {
            return new Decision(Status.READY_TO_COMMIT, TreeWriterPolicy.validatedTree(CharacterTreeOwnerData.newCharacter()));
        }
        if (current.isTreeState()) return new Decision(Status.ALREADY_RELEASED, null);
        Optional<CharacterOwnerData> owner = current.legacyOwnerData();
        if (owner.isEmpty()) return new Decision(Status.NOT_OWNED, null);
        return new Decision(Status.READY_TO_COMMIT,
                TreeWriterPolicy.validatedTree(CharacterTreeOwnerData.released(owner.orElseThrow())));
    }

    /** A request for what was observed at login, when there is something to release. */
    public static Optional<Request> observedRequest(UUID playerId, CharacterProgressionStorage current,
                                                    ProgressionData legacy,
                                                    CharacterLoadProvenance.ReleaseObservation observation) {
        if (!observation.authorizes(current, legacy)) return Optional.empty();
        if (current != null && (current.isTreeState() || current.legacyOwnerData().isEmpty())) return Optional.empty();
        return Optional.of(new Request(playerId, current, legacy));
    }

    /** After a legacy adoption the release follows only when what was installed is exactly what was adopted. */
    public static Optional<Request> observedAdoptionRequest(UUID playerId, CharacterProgressionStorage adopted,
                                                            CharacterProgressionStorage installed,
                                                            ProgressionData legacyBefore, ProgressionData legacyAfter,
                                                            CharacterLoadProvenance.ReleaseObservation observation) {
        if (adopted != installed || legacyBefore != legacyAfter) return Optional.empty();
        return observedRequest(playerId, installed, legacyAfter, observation);
    }

    public record Request(UUID playerId, CharacterProgressionStorage expected, ProgressionData expectedLegacy) {}

    /** next is set only for READY_TO_COMMIT. */
    public record Decision(Status status, CharacterProgressionStorage next) {}

    public enum Status { READY_TO_COMMIT, COMMITTED_IN_MEMORY, CONSUMERS_UNAVAILABLE, ALREADY_RELEASED, NOT_OWNED, STALE }
}
