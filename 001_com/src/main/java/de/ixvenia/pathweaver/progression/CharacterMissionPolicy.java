/*
 * The mission part of a character owner as b7_core reads and commands it. A tree owner without an
 * enrollment reads UNENROLLED; once enrolled it reads READY with its reward book. Enrollment is the
 * owner's own step; the reward book itself is b7_core's, so book commands on an owner without a
 * book need enrollment first, and a book this owner cannot interpret is a conflict. Legacy owners
 * carry no missions and are never blocked by them, unless their revision can no longer advance.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.Optional;
import java.util.UUID;

final class CharacterMissionPolicy {
    private CharacterMissionPolicy() {}

    static Owner owner(CharacterProgressionStorage storage) {
        return new Owner(storage, storage.treeOwnerData().orElse(null));
    }

    static CharacterProgressionApi.MissionSnapshot snapshot(Owner owner) {
        if (owner.tree() == null) {
            return owner.storage().legacyOwnerData()
                    .map(legacy -> new CharacterProgressionApi.MissionSnapshot(
                            CharacterProgressionApi.MissionReadStatus.UNENROLLED, legacy.ledger().revision(),
                            Optional.empty(), Optional.<UUID>empty()))
                    .orElseGet(CharacterProgressionApi.MissionSnapshot::unavailable);
        }
        CharacterTreeOwnerData.MissionXp mission = owner.missionXp();
        return new CharacterProgressionApi.MissionSnapshot(mission.enrollment().isPresent() && mission.book().isPresent()
                ? CharacterProgressionApi.MissionReadStatus.READY : CharacterProgressionApi.MissionReadStatus.UNENROLLED,
                owner.tree().ledger().revision(), mission.book(), mission.enrollment());
    }

    /** An interrupted physical attempt can only be put on hold by b7_core's book; without one nothing changes. */
    static OwnerDecision holdInterrupted(Owner owner) {
        return new OwnerDecision(owner, false, CharacterProgressionApi.MissionResultCode.CONFLICT);
    }

    static OwnerDecision prepare(UUID playerId, Owner owner, CharacterProgressionApi.MissionCommand command,
                                 UUID enrollmentId) {
        if (owner.tree() == null) {
            return new OwnerDecision(owner, false, CharacterProgressionApi.MissionResultCode.ENROLLMENT_REQUIRED);
        }
        CharacterTreeOwnerData tree = owner.tree();
        if (command instanceof CharacterProgressionApi.EnrollMission) {
            if (tree.missionXp().enrollment().isPresent()) {
                return new OwnerDecision(owner, false, CharacterProgressionApi.MissionResultCode.COMMITTED);
            }
            CharacterTreeOwnerData next = tree.withMission(new CharacterTreeOwnerData.MissionXp(tree.missionXp().book(),
                    Optional.of(enrollmentId))).withLedger(tree.ledger().withSpent(tree.ledger().spentLevelPoints()));
            return new OwnerDecision(new Owner(owner.storage(), next), true,
                    CharacterProgressionApi.MissionResultCode.COMMITTED);
        }
        if (tree.missionXp().book().isEmpty()) {
            return new OwnerDecision(owner, false, CharacterProgressionApi.MissionResultCode.ENROLLMENT_REQUIRED);
        }
        return new OwnerDecision(owner, false, CharacterProgressionApi.MissionResultCode.CONFLICT);
    }

    static boolean writerBlocked(CharacterOwnerData owner) {
        return owner.ledger().revision() == Long.MAX_VALUE;
    }

    /** storage is the read storage, tree its tree owner (null for other storage). */
    record Owner(CharacterProgressionStorage storage, CharacterTreeOwnerData tree) {
        CharacterTreeOwnerData.MissionXp missionXp() {
            return tree == null ? CharacterTreeOwnerData.MissionXp.EMPTY : tree.missionXp();
        }

        CharacterProgressionStorage validatedStorage() {
            return TreeWriterPolicy.validatedTree(tree);
        }
    }

    record OwnerDecision(Owner state, boolean changed, CharacterProgressionApi.MissionResultCode code) {}
}
