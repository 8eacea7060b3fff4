/*
 * Reads the character's skill-rank snapshot twice and returns it only when both reads are non-null
 * and equal, the caller's validity check holds before, between and after them, and no nested call
 * on the same thread interrupted the read. In every other case, including any runtime exception,
 * it returns null.
 */
package com.ixnovik.survival.tracking;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class TrailReadingRead {
    private static final ThreadLocal<Reading> ACTIVE = new ThreadLocal<>();
    private TrailReadingRead() {}

    static CharacterSkillRanks.Snapshot snapshot(Supplier<CharacterSkillRanks.Snapshot> supplier,
            BooleanSupplier current) {
        Reading active = ACTIVE.get();
        // A nested call flags the outer read, so that read returns null as well.
        if (active != null) {
            active.invalid = true;
            return null;
        }
        Reading reading = new Reading();
        ACTIVE.set(reading);
        try {
            if (!current.getAsBoolean()) {
                return null;
            }
            CharacterSkillRanks.Snapshot first = supplier.get();
            if (first == null || reading.invalid || !current.getAsBoolean()) {
                return null;
            }
            CharacterSkillRanks.Snapshot second = supplier.get();
            return first.equals(second) && current.getAsBoolean() && !reading.invalid ? second : null;
        } catch (RuntimeException exception) {
            return null;
        } finally {
            ACTIVE.remove();
        }
    }

    private static final class Reading { boolean invalid; }
}
