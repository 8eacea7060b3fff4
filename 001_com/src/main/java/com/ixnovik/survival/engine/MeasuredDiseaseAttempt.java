/*
 * Runs one illness roll at most, guarded by a flag that, once set, stays set. Each step re-runs
 * the caller's freshness check through verify, and any failure or exception latches the attempt
 * invalid and returns HELD without drawing randomness. The competence rank is used only when two
 * reads of the owner agree.
 */
package com.ixnovik.survival.engine;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

/**
 * A single illness roll. A second roll, or any check that fails, invalidates the attempt and holds the result
 * without sampling randomness.
 */
final class MeasuredDiseaseAttempt<A> {
    /**
     * HELD means no outcome was decided; HEALTHY and ILL come only from a completed roll or a zero
     * base.
     */
    enum Result { HELD, HEALTHY, ILL }

    private boolean used;
    private boolean invalid;

    void invalidate() {
        invalid = true;
    }

    boolean valid() {
        return !invalid;
    }

    /** Evaluates the check; a false result or a thrown error invalidates the attempt for good. */
    boolean verify(BooleanSupplier current) {
        if (invalid) return false;
        try {
            if (!current.getAsBoolean()) invalid = true;
        } catch (LinkageError | RuntimeException exception) {
            invalid = true;
        }
        return !invalid;
    }

    /** Rolls at most once; the rank is used only if two reads of the observation agree. */
    Result roll(double base,
                Supplier<A> owner,
                ToIntFunction<A> rank,
                BooleanSupplier current,
                DoubleSupplier random) {
        // The flag is set before any check, so even a roll that failed early cannot be retried.
        if (used) {
            invalid = true;
            return Result.HELD;
        }
        used = true;
        if (!verify(current)) return Result.HELD;
        // A NaN or out-of-range base holds the roll, while a base of exactly 0 ends healthy
        // without reading the rank or the random source.
        if (!Double.isFinite(base) || base < 0.0 || base > 1.0) return Result.HELD;
        if (base == 0.0) return Result.HEALTHY;

        // Competence stays 0 when the first read is null, when the two reads differ, or when a
        // read or the rank function throws.
        int competence = 0;
        try {
            A first = owner.get();
            if (!verify(current)) return Result.HELD;
            A second = owner.get();
            if (first != null && Objects.equals(first, second)) competence = rank.applyAsInt(second);
        } catch (LinkageError | RuntimeException exception) {
            competence = 0;
        }
        if (!verify(current)) return Result.HELD;

        // The sample must lie in [0, 1). For example, base 0.05 with competence 3 gives a risk of
        // 0.02, so a sample of 0.015 is ILL and 0.03 is HEALTHY.
        double sample = random.getAsDouble();
        if (!verify(current) || !Double.isFinite(sample) || sample < 0.0 || sample >= 1.0) return Result.HELD;
        return sample < MeasuredDiseaseRules.risk(base, competence) ? Result.ILL : Result.HEALTHY;
    }
}
