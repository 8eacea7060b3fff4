/*
 * Tracks one pool roll: each managed entry collects a Weight record, drawBound seals the roll once
 * and decides whether boosted weights apply, and later observations can only mark it invalid. An
 * invalid roll never becomes valid again, and close also invalidates it.
 */
package com.ixnovik.survival.ingredientloot;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class MealIngredientLootRoll {

    static final class Weight {
        final int nativeWeight;
        final int boostedWeight;
        final java.util.function.BooleanSupplier witness;
        private Weight(int nativeWeight, int boostedWeight, java.util.function.BooleanSupplier witness) {
            this.nativeWeight = nativeWeight;
            this.boostedWeight = boostedWeight;
            this.witness = witness;
        }
    }

    private final List<Weight> weights = new ArrayList<>();
    private final Supplier<CharacterSkillRanks.Snapshot> provider;
    private final java.util.function.BooleanSupplier current;
    /**
     * First non-null admission seen; any later admission that differs from it invalidates the
     * roll.
     */
    private CharacterSkillRanks.Snapshot expected;
    private boolean invalid;
    private boolean sealed;
    private boolean boosted;
    private boolean closed;
    private int positiveEntries;

    MealIngredientLootRoll(Supplier<CharacterSkillRanks.Snapshot> provider, java.util.function.BooleanSupplier current) {
        this.provider = provider; this.current = current;
    }
    Weight collect(int nativeWeight, int boosted, CharacterSkillRanks.Snapshot admission) {
        return collect(nativeWeight, boosted, admission, null);
    }

    Weight collect(int nativeWeight, int boosted, CharacterSkillRanks.Snapshot admission,
                   java.util.function.BooleanSupplier witness) {
        // Collecting after sealing, after close or during a skill read invalidates the roll, but
        // the weight is still recorded.
        if (sealed || closed || MealIngredientLootRead.reading()) invalid = true;
        if (admission != null) {
            if (expected == null) expected = admission;
            else if (!expected.equals(admission)) invalid = true;
        }
        // A non-positive native weight is also stored as its boosted weight, so such entries stay
        // unchanged.
        Weight entry = new Weight(nativeWeight, nativeWeight > 0 ? boosted : nativeWeight, witness);
        weights.add(entry);
        if (nativeWeight > 0) positiveEntries++;
        return entry;
    }

    /**
     * Boosted weights are reported only after a seal that chose boosting; in every other case
     * native weights are reported.
     */
    int weight(Weight entry) { return sealed && boosted ? entry.boostedWeight : entry.nativeWeight; }

    int drawBound(int nativePositiveSum) {
        if (sealed || closed) { invalid = true; return nativePositiveSum; }
        sealed = true;
        long nativeTotal = 0, total = 0;
        for (Weight entry : weights) {
            if (entry.nativeWeight > 0) {
                nativeTotal += entry.nativeWeight;
                total += entry.boostedWeight;
            }
        }
        // Falls back to the caller's sum when that sum disagrees with the collected native
        // weights, when the boosted total exceeds int, when boosting changes nothing, or when no
        // entry was admitted. For example, natives 4 and 6 with the 6 admitted at rank 1 give
        // totals 10 and 4+18=22.
        if (invalid || nativeTotal != nativePositiveSum || nativePositiveSum <= 0 || total <= 0
                || total > Integer.MAX_VALUE || total == nativeTotal || expected == null) {
            boosted = false;
            return nativePositiveSum;
        }
        // Witnesses are checked before and after a fresh skill read that must equal the expected
        // snapshot, so a change during the read drops the roll to native weights.
        boosted = witnessesCurrent()
                && MealIngredientLootRead.matches(expected, provider, () -> !invalid && !closed && current.getAsBoolean())
                && witnessesCurrent()
                && !invalid && !closed && total != nativeTotal;
        return boosted ? (int) total : nativePositiveSum;
    }

    void singleSelection() {
        if (sealed) return;
        sealed = true;
        // A selection made without a draw is valid only when exactly one positive entry was
        // collected.
        if (positiveEntries != 1 || closed) invalid = true;
        boosted = false;
    }

    /** Invalidates a boosted roll once its witnesses or the skill snapshot no longer match. */
    void observeTerminal() {
        if (sealed && boosted && !invalid && !closed && (!witnessesCurrent()
                || !MealIngredientLootRead.matches(expected, provider, () -> !invalid && !closed && current.getAsBoolean())
                || !witnessesCurrent())) invalid = true;
    }

    private boolean witnessesCurrent() {
        // A failing or throwing witness, or an invalid or closed roll, fails the check.
        try {
            for (Weight weight : weights)
                if (weight.witness != null && !weight.witness.getAsBoolean()) return false;
            return !invalid && !closed;
        } catch (RuntimeException exception) { return false; }
    }

    /** Checks the current state before running one downstream operation. */
    void observeAndRun(Runnable body) {
        observeTerminal();
        body.run();
    }

    void invalidate() { invalid = true; }
    void close() { closed = true; invalid = true; }
}
