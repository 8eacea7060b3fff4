/*
 * Reads the player's cooking-skill snapshot under a per-thread guard and turns an admitted
 * snapshot into an entry weight. quote reads twice and accepts only equal reads. matches re-quotes
 * and compares against an expected snapshot, and weight applies the rules factor only when that
 * comparison passes.
 */
package com.ixnovik.survival.ingredientloot;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Thread-local read guard for taking one cooking-skill snapshot inside a loot invocation. */
final class MealIngredientLootRead {

    /**
     * Non-null only while quote runs on this thread, so reading() lets other code detect re-entry.
     */
    private static final ThreadLocal<Reading> ACTIVE = new ThreadLocal<>();
    private static final class Reading { boolean invalid; }

    private MealIngredientLootRead() {}
    static boolean reading() { return ACTIVE.get() != null; }

    /**
     * Returns a snapshot read twice with equal results while the condition held, or null when another read
     * is active, the read was invalidated, the reads differ or the supplier failed.
     */
    static CharacterSkillRanks.Snapshot quote(Supplier<CharacterSkillRanks.Snapshot> skillSource,
                                              BooleanSupplier current) {
        Reading outer = ACTIVE.get();
        // A nested quote marks the outer read invalid, so both the nested and the outer quote
        // return null.
        if (outer != null) { outer.invalid = true; return null; }
        Reading reading = new Reading();
        ACTIVE.set(reading);
        try {
            // The condition is checked before, between and after the two reads, and the invalid
            // flag after each read, so a change or re-entry during either read rejects the result.
            if (!current.getAsBoolean()) return null;
            CharacterSkillRanks.Snapshot first = skillSource.get();
            if (first == null || reading.invalid || !current.getAsBoolean()) return null;
            CharacterSkillRanks.Snapshot second = skillSource.get();
            return first.equals(second) && current.getAsBoolean() && !reading.invalid ? second : null;
        } catch (RuntimeException exception) {
            return null;
        } finally {
            ACTIVE.remove();
        }
    }

    static boolean matches(CharacterSkillRanks.Snapshot expected,
                           Supplier<CharacterSkillRanks.Snapshot> skillSource,
                           BooleanSupplier current) {
        if (expected == null) return false;
        CharacterSkillRanks.Snapshot quoted = quote(skillSource, current);
        return expected.equals(quoted);
    }

    static int weight(int nativeWeight, CharacterSkillRanks.Snapshot admission,
                      Supplier<CharacterSkillRanks.Snapshot> skillSource, BooleanSupplier current) {
        // Non-positive weights and missing admissions pass through unchanged. For example, weight
        // 5 with a matching rank 2 snapshot becomes 35, and with a mismatch stays 5.
        if (nativeWeight <= 0 || admission == null) return nativeWeight;
        return matches(admission, skillSource, current)
                ? MealIngredientLootRules.apply(nativeWeight, admission.rank(CharacterSkillRanks.Role.MEAL_PREPARATION))
                : nativeWeight;
    }
}
