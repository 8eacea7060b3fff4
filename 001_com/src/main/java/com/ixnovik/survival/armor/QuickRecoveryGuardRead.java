/*
 * Reads the Quick Recovery rank from two skill snapshots taken back to back, with a per-thread
 * guard against nested reads. Any doubt yields -1.
 */
package com.ixnovik.survival.armor;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class QuickRecoveryGuardRead {
    /**
     * Set for the duration of one read. A nested call on the same thread marks the outer reading
     * invalidated, and both then end with -1.
     */
    private static final ThreadLocal<Reading> ACTIVE = new ThreadLocal<>();

    private QuickRecoveryGuardRead() {
    }

    static int rank(Supplier<CharacterSkillRanks.Snapshot> snapshots, BooleanSupplier valid) {
        Reading active = ACTIVE.get();
        if (active != null) {
            active.invalidated = true;
            return -1;
        }
        Reading reading = new Reading();
        ACTIVE.set(reading);
        try {
            if (!valid.getAsBoolean()) {
                return -1;
            }
            CharacterSkillRanks.Snapshot first = snapshots.get();
            if (first == null || reading.invalidated || !valid.getAsBoolean()) {
                return -1;
            }
            CharacterSkillRanks.Snapshot second = snapshots.get();
            // Both snapshots must be equal and the validity check must still pass after the second
            // one, else -1 is returned.
            if (!first.equals(second) || !valid.getAsBoolean() || reading.invalidated) {
                return -1;
            }
            return second.rank(CharacterSkillRanks.Role.QUICK_RECOVERY);
        } catch (RuntimeException ignored) {
            return -1;
        } finally {
            // Cleared on every exit so the next read on this thread starts fresh.
            ACTIVE.remove();
        }
    }

    private static final class Reading {
        boolean invalidated;
    }
}
