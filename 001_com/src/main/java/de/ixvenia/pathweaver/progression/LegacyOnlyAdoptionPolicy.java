/*
 * Adoption of a player record that holds only legacy ranks and no character attachment: the ranks
 * become a schema-1 owner with a fresh ledger, provided nothing was attached for the character and
 * the legacy attachment equals what the raw record held.
 */
package de.ixvenia.pathweaver.progression;

import java.util.Optional;

public final class LegacyOnlyAdoptionPolicy {
    private LegacyOnlyAdoptionPolicy() {}

    public static Optional<CharacterOwnerData> prepare(ProgressionData loaded, CharacterProgressionStorage migrated,
                                                       ProgressionData attached) {
        if (loaded == null || attached == null || (migrated != null && migrated.status() != CharacterProgressionStorage.Status.MISSING)
                || !loaded.levels().equals(attached.levels()) || !loaded.lastUpgrade().equals(attached.lastUpgrade())) {
            return Optional.empty();
        }
        return Optional.of(CharacterOwnerData.migrate(new CharacterProgressionData(), attached));
    }
}
