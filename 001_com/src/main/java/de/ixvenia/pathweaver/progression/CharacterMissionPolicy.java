/*
 * The mission part of a character owner as b7_core reads and commands it. A tree owner without an
 * enrollment reads UNENROLLED; enrolling gives it an enrollment id and an empty reward book, after
 * which it reads READY. Reward slots are b7_core's; on a slot of the book, BeginMissionPhysical
 * opens an attempt (the slot is APPLYING), RecordMissionPhysical closes exactly that attempt with
 * the units applied (APPLIED), and LockMissionUncertain, like holdInterrupted for every applying
 * slot, marks an attempt whose outcome is unknown as UNCERTAIN. Every change raises the owner
 * revision. Legacy owners carry no missions; they are blocked only once their revision cannot
 * advance any more.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

final class CharacterMissionPolicy {
    private CharacterMissionPolicy() {}

    /**
     * Pairs the storage with its tree owner, or with null when the storage holds no schema-2 tree;
     * every decision below branches on whether that tree is null.
     */
    static Owner owner(CharacterProgressionStorage storage) {
        return new Owner(storage, storage.treeOwnerData().orElse(null));
    }

    static CharacterProgressionApi.MissionSnapshot snapshot(Owner owner) {
        // Without a tree, a legacy owner reads UNENROLLED at its ledger revision with no book or
        // enrollment, and any other storage reads as unavailable.
        if (owner.tree() == null) {
            return owner.storage().legacyOwnerData()
                    .map(legacy -> new CharacterProgressionApi.MissionSnapshot(
                            CharacterProgressionApi.MissionReadStatus.UNENROLLED, legacy.ledger().revision(),
                            Optional.empty(), Optional.<UUID>empty()))
                    .orElseGet(CharacterProgressionApi.MissionSnapshot::unavailable);
        }
        CharacterTreeOwnerData.MissionXp mission = owner.missionXp();
        // READY needs both an enrollment and a book; if either is missing the owner reads
        // UNENROLLED, though whichever one exists is still passed through.
        return new CharacterProgressionApi.MissionSnapshot(mission.enrollment().isPresent() && mission.book().isPresent()
                ? CharacterProgressionApi.MissionReadStatus.READY : CharacterProgressionApi.MissionReadStatus.UNENROLLED,
                owner.tree().ledger().revision(), mission.book(), mission.enrollment());
    }

    /** Puts every slot still APPLYING on UNCERTAIN, since no live attempt will close it. */
    static OwnerDecision holdInterrupted(Owner owner) {
        PlayerMissionRewardBook.Snapshot book = owner.missionXp().book().orElse(null);
        // Missing tree and missing book end up in the same place, because missionXp() yields the
        // empty mission when the tree is null.
        if (owner.tree() == null || book == null) return unchanged(owner, CharacterProgressionApi.MissionResultCode.CONFLICT);
        List<PlayerMissionRewardBook.Slot> slots = new ArrayList<>();
        boolean changed = false;
        // Slot order is preserved. Only APPLYING slots are rebuilt, and each keeps its key and its
        // physical progress, so the in-flight attempt and the applied units survive.
        for (PlayerMissionRewardBook.Slot slot : book.slots()) {
            if (slot.physical() == MissionRewardReceipt.PhysicalState.APPLYING) {
                slots.add(new PlayerMissionRewardBook.Slot(slot.key(), MissionRewardReceipt.PhysicalState.UNCERTAIN,
                        slot.physicalProgress()));
                changed = true;
            } else {
                slots.add(slot);
            }
        }
        // CONFLICT is also returned when no slot was APPLYING. For example, with slots APPLIED and
        // APPLYING at book revision 4, the second becomes UNCERTAIN and the book moves to revision
        // 5.
        return changed ? withBook(owner, book, slots) : unchanged(owner, CharacterProgressionApi.MissionResultCode.CONFLICT);
    }

    static OwnerDecision prepare(UUID playerId, Owner owner, CharacterProgressionApi.MissionCommand command,
                                 UUID enrollmentId) {
        if (owner.tree() == null) return unchanged(owner, CharacterProgressionApi.MissionResultCode.ENROLLMENT_REQUIRED);
        CharacterTreeOwnerData tree = owner.tree();
        CharacterTreeOwnerData.MissionXp mission = tree.missionXp();
        if (command instanceof CharacterProgressionApi.EnrollMission) {
            // Enrolling twice reports COMMITTED with changed false, so a repeated command leaves
            // the owner unchanged.
            if (mission.enrollment().isPresent()) return unchanged(owner, CharacterProgressionApi.MissionResultCode.COMMITTED);
            // The new enrollment gets an empty book at revision 0. withSpent is called with the
            // unchanged spent count, so the level points stay the same and only the ledger
            // revision rises.
            CharacterTreeOwnerData next = tree.withMission(new CharacterTreeOwnerData.MissionXp(
                    Optional.of(new PlayerMissionRewardBook.Snapshot(0L, List.of())), Optional.of(enrollmentId)))
                    .withLedger(tree.ledger().withSpent(tree.ledger().spentLevelPoints()));
            return new OwnerDecision(new Owner(owner.storage(), next), true, CharacterProgressionApi.MissionResultCode.COMMITTED);
        }
        if (command instanceof CharacterProgressionApi.ConfirmPreEnrollment) {
            // This command never changes the owner; it only reports whether an enrollment exists.
            return unchanged(owner, mission.enrollment().isPresent() ? CharacterProgressionApi.MissionResultCode.COMMITTED
                    : CharacterProgressionApi.MissionResultCode.ENROLLMENT_REQUIRED);
        }
        PlayerMissionRewardBook.Snapshot book = mission.book().orElse(null);
        if (book == null) return unchanged(owner, CharacterProgressionApi.MissionResultCode.ENROLLMENT_REQUIRED);
        // Any command other than the three slot commands gives a null key. Since
        // key().equals(null) is false for every slot, such a command ends in CONFLICT.
        String key = switch (command) {
            case CharacterProgressionApi.BeginMissionPhysical begin -> begin.key();
            case CharacterProgressionApi.RecordMissionPhysical record -> record.key();
            case CharacterProgressionApi.LockMissionUncertain lock -> lock.key();
            default -> null;
        };
        List<PlayerMissionRewardBook.Slot> slots = new ArrayList<>(book.slots());
        int index = -1;
        // The loop does not break, so if keys are duplicated the last matching slot is the one
        // edited.
        for (int i = 0; i < slots.size(); i++) if (slots.get(i).key().equals(key)) index = i;
        if (index < 0) return unchanged(owner, CharacterProgressionApi.MissionResultCode.CONFLICT);
        PlayerMissionRewardBook.Slot slot = slots.get(index);
        // A slot with no recorded progress counts as 0 applied units.
        int applied = slot.physicalProgress() == null ? 0 : slot.physicalProgress().appliedUnits();
        PlayerMissionRewardBook.Slot next = switch (command) {
            // Begin is accepted from NONE or APPLIED. The attempt id is a name-based UUID built
            // from player id, key and book revision. Every change raises the book revision, so a
            // later begin on the same slot gets a different id. The attempt and the progress both
            // start from the units already applied.
            case CharacterProgressionApi.BeginMissionPhysical begin
                    when slot.physical() == MissionRewardReceipt.PhysicalState.NONE
                    || slot.physical() == MissionRewardReceipt.PhysicalState.APPLIED ->
                    new PlayerMissionRewardBook.Slot(key, MissionRewardReceipt.PhysicalState.APPLYING,
                            new MissionPhysicalProgress(Optional.of(new MissionPhysicalProgress.Attempt(
                                    UUID.nameUUIDFromBytes((playerId + "/" + key + "/" + book.revision())
                                            .getBytes(StandardCharsets.UTF_8)), applied)), applied));
            // Record closes only the attempt that is in flight, and only with non-negative units.
            // For example, 3 applied plus 2 units gives APPLIED with 5 and nothing in flight.
            // addExact throws if the int sum overflows.
            case CharacterProgressionApi.RecordMissionPhysical record
                    when slot.physical() == MissionRewardReceipt.PhysicalState.APPLYING
                    && slot.physicalProgress() != null
                    && slot.physicalProgress().inFlight().equals(Optional.of(record.completion().attempt()))
                    && record.completion().units() >= 0 ->
                    new PlayerMissionRewardBook.Slot(key, MissionRewardReceipt.PhysicalState.APPLIED,
                            new MissionPhysicalProgress(Optional.empty(),
                                    Math.addExact(applied, record.completion().units())));
            // Lock is accepted only while APPLYING and keeps the progress unchanged, so the
            // attempt stays recorded as in flight.
            case CharacterProgressionApi.LockMissionUncertain lock
                    when slot.physical() == MissionRewardReceipt.PhysicalState.APPLYING ->
                    new PlayerMissionRewardBook.Slot(key, MissionRewardReceipt.PhysicalState.UNCERTAIN,
                            slot.physicalProgress());
            default -> null;
        };
        // Any other combination of command and slot state leaves the owner untouched and reports
        // CONFLICT.
        if (next == null) return unchanged(owner, CharacterProgressionApi.MissionResultCode.CONFLICT);
        slots.set(index, next);
        return withBook(owner, book, slots);
    }

    /**
     * At Long.MAX_VALUE the next withSpent or withXp would throw in addExact, so no further change
     * can be committed.
     */
    static boolean writerBlocked(CharacterOwnerData owner) {
        return owner.ledger().revision() == Long.MAX_VALUE;
    }

    /**
     * Raises the book revision by one and keeps the enrollment. It then raises the ledger revision
     * through withSpent with the same spent count, so every slot change also advances the owner
     * revision.
     */
    private static OwnerDecision withBook(Owner owner, PlayerMissionRewardBook.Snapshot book,
                                          List<PlayerMissionRewardBook.Slot> slots) {
        CharacterTreeOwnerData tree = owner.tree();
        CharacterTreeOwnerData next = tree.withMission(new CharacterTreeOwnerData.MissionXp(
                Optional.of(new PlayerMissionRewardBook.Snapshot(Math.addExact(book.revision(), 1L), slots)),
                tree.missionXp().enrollment())).withLedger(tree.ledger().withSpent(tree.ledger().spentLevelPoints()));
        return new OwnerDecision(new Owner(owner.storage(), next), true, CharacterProgressionApi.MissionResultCode.COMMITTED);
    }

    private static OwnerDecision unchanged(Owner owner, CharacterProgressionApi.MissionResultCode code) {
        // Returns the very same Owner, so callers can tell from changed that nothing needs to be
        // written.
        return new OwnerDecision(owner, false, code);
    }

    /** storage is the read storage, tree its tree owner (null for other storage). */
    record Owner(CharacterProgressionStorage storage, CharacterTreeOwnerData tree) {
        CharacterTreeOwnerData.MissionXp missionXp() {
            // Storage without a tree reads as having no mission at all.
            return tree == null ? CharacterTreeOwnerData.MissionXp.EMPTY : tree.missionXp();
        }

        CharacterProgressionStorage validatedStorage() {
            // Returns whatever TreeWriterPolicy.validatedTree gives for this tree.
            return TreeWriterPolicy.validatedTree(tree);
        }
    }

    /**
     * state is the owner after the command, changed tells whether it differs from the input, and
     * code is the result reported to b7_core.
     */
    record OwnerDecision(Owner state, boolean changed, CharacterProgressionApi.MissionResultCode code) {}
}
