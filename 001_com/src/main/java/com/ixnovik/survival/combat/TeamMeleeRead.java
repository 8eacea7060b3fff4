/*
 * Returns a team rank between 2 and 5, or 0, from one guarded backing read per thread. Validity is
 * checked before and after the read, and the read's recipient must equal the caller's snapshot.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.armor.TeamBackingRead;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Reads the highest team rank, one read per thread at a time. A nested read marks the outer one
 * invalid and yields 0, so the outer read also yields 0.
 */
final class TeamMeleeRead {
    private static final ThreadLocal<Read> ACTIVE = new ThreadLocal<>();

    private TeamMeleeRead() {
    }

    static int rank(CharacterSkillRanks.Snapshot snapshot, Supplier<TeamBackingRead.Result> read,
                    BooleanSupplier valid) {
        Read outer = ACTIVE.get();
        if (outer != null) {
            outer.invalid = true;
            return 0;
        }
        Read active = new Read();
        ACTIVE.set(active);
        try {
            if (snapshot == null || !valid.getAsBoolean()) return 0;
            TeamBackingRead.Result backing = read.get();
            // A read for another recipient, for example after the skill snapshot changed, yields
            // 0.
            if (backing == null || !snapshot.equals(backing.recipient())) return 0;
            // Checked a second time to catch changes, or a nested read, that happened while the
            // backing was read.
            if (!valid.getAsBoolean() || active.invalid) return 0;
            int rank = backing.highestTeamRank();
            // A rank outside 2..5, for example 1 or 6, maps to 0.
            return rank >= 2 && rank <= 5 ? rank : 0;
        } catch (RuntimeException ignored) {
            return 0;
        } finally {
            // Removing the guard in finally lets the next read run even after an exception.
            ACTIVE.remove();
        }
    }

    private static final class Read {
        boolean invalid;
    }
}
