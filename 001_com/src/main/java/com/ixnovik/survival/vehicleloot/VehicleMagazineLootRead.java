/*
 * Reads the vehicle-service rank for the magazine multiplier under strict consistency checks, and
 * falls back to 1 whenever a check fails.
 */
package com.ixnovik.survival.vehicleloot;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class VehicleMagazineLootRead {
    private static final ThreadLocal<Reading> ACTIVE = new ThreadLocal<>();

    private VehicleMagazineLootRead() {}

    static int multiplier(Supplier<CharacterSkillRanks.Snapshot> snapshots,
                          BooleanSupplier current,
                          int knowledge) {
        // ACTIVE detects re-entry on the same thread: an inner call flags the outer reading
        // invalid, and both calls then return 1.
        Reading nested = ACTIVE.get();
        if (nested != null) {
            nested.invalid = true;
            return 1;
        }
        Reading reading = new Reading();
        ACTIVE.set(reading);
        try {
            // Knowledge of 100 or more, negative knowledge, or a context that is no longer current
            // yields no boost.
            if (!current.getAsBoolean() || knowledge < 0 || knowledge >= 100) return 1;
            // Nur zwei gleiche Lesungen ohne verschachtelten Aufruf und bei gueltigem Kontext zaehlen.
            var first = snapshots.get();
            if (first == null || reading.invalid || !current.getAsBoolean()) return 1;
            var second = snapshots.get();
            if (!first.equals(second) || !current.getAsBoolean() || reading.invalid) return 1;
            return VehicleMagazineLootRules.multiplier(second.rank(CharacterSkillRanks.Role.VEHICLE_SERVICE), knowledge);
        } catch (RuntimeException fallback) {
            return 1;
        } finally {
            // Clearing in finally lets the next call on this thread start without a stale reading,
            // even after an exception.
            ACTIVE.remove();
        }
    }

    private static final class Reading {
        boolean invalid;
    }
}
