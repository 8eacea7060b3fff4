/*
 * Decides whether a read earns one extra knowledge point: the practical insight rank must be at
 * least 3 and the current points below 50. A thread-local marker detects re-entry. Any nested call
 * made while the suppliers run returns false and also spoils the outer decision. Owner state and
 * the rank snapshot are re-read between steps, so a change midway yields false.
 */
package com.ixnovik.survival.knowledge;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

final class PracticalInsightRead {
    private static final ThreadLocal<Reading> ACTIVE = new ThreadLocal<>();

    private PracticalInsightRead() {
    }

    static boolean additionalPoint(Supplier<CharacterSkillRanks.Snapshot> snapshotSupplier,
                                   BooleanSupplier stillCurrent, IntSupplier pointsSupplier) {
        Reading existing = ACTIVE.get();
        if (existing != null) {
            // A re-entrant call spoils the outer reading.
            existing.invalidated = true;
            return false;
        }
        Reading reading = new Reading();
        ACTIVE.set(reading);
        try {
            if (!stillCurrent.getAsBoolean()) {
                return false;
            }
            CharacterSkillRanks.Snapshot snapshot = snapshotSupplier.get();
            if (snapshot == null || reading.invalidated || !stillCurrent.getAsBoolean()
                    || snapshot.rank(CharacterSkillRanks.Role.PRACTICAL_INSIGHT) < 3) {
                return false;
            }
            int points = pointsSupplier.getAsInt();
            // Negative points or 100 and above end early. The final answer also needs fewer than
            // 50, so 49 passes and 50 fails.
            if (points < 0 || points >= 100 || reading.invalidated
                    || !stillCurrent.getAsBoolean()) {
                return false;
            }
            return snapshot.equals(snapshotSupplier.get()) && stillCurrent.getAsBoolean()
                    && !reading.invalidated
                    && points < 50;
        } catch (RuntimeException exception) {
            // Any runtime failure from a supplier counts as no extra point rather than
            // propagating.
            return false;
        } finally {
            ACTIVE.remove();
        }
    }

    private static final class Reading {
        boolean invalidated;
    }
}
