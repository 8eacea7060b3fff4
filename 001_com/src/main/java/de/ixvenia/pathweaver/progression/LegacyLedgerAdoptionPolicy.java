/*
 * Adoption of an unowned schema-1 ledger with no spent points: it becomes a schema-1 owner together
 * with the legacy ranks. The deserialized storage must save exactly what the raw record held, and
 * the legacy attachment must equal the raw legacy entry, or be absent when the record proved it
 * absent.
 */
package de.ixvenia.pathweaver.progression;

import java.util.Optional;

public final class LegacyLedgerAdoptionPolicy {
    private LegacyLedgerAdoptionPolicy() {}

    public static Optional<CharacterOwnerData> prepare(CharacterProgressionStorage expected,
                                                       CharacterProgressionStorage migrated, ProgressionData loadedLegacy,
                                                       ProgressionData attachedLegacy, boolean legacyProvenAbsent) {
        if (expected == null || migrated == null || !expected.payloadForSave().equals(migrated.payloadForSave())) {
            return Optional.empty();
        }
        CharacterProgressionData data = migrated.validData().filter(ledger -> ledger.spentLevelPoints() == 0).orElse(null);
        if (data == null || migrated.ownerData().isPresent()) return Optional.empty();
        if (legacyProvenAbsent) {
            return attachedLegacy == null ? Optional.of(CharacterOwnerData.migrate(data, new ProgressionData()))
                    : Optional.empty();
        }
        if (loadedLegacy == null || attachedLegacy == null || !loadedLegacy.levels().equals(attachedLegacy.levels())
                || !loadedLegacy.lastUpgrade().equals(attachedLegacy.lastUpgrade())) {
            return Optional.empty();
        }
        return Optional.of(CharacterOwnerData.migrate(data, attachedLegacy));
    }

    /** A brand-new owner: no XP, nothing spent, revision 0, no ranks and nothing to undo. */
    public static boolean freshOwner(CharacterOwnerData owner) {
        return owner.ledger().lifetimeXp() == 0L && owner.ledger().spentLevelPoints() == 0
                && owner.ledger().revision() == 0L && owner.skills().levels().values().stream().allMatch(level -> level == 0)
                && owner.undoView().isEmpty();
    }
}
