/*
 * Reads a value twice and accepts it only when both reads are non-null, equal and eligible, and
 * current holds before, between and after the reads. A thread-local frame detects re-entry: a
 * nested confirmed call marks the outer read invalid and itself returns false, so both fail. Any
 * exception yields false.
 */
package com.ixnovik.survival.injury;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class BodyInjuryRead {
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private BodyInjuryRead() {
    }

    public static <T> boolean confirmed(Supplier<T> read, Predicate<T> eligible,
                                        BooleanSupplier current) {
        Frame parent = ACTIVE.get();
        if (parent != null) {
            parent.invalid = true;
            return false;
        }
        Frame frame = new Frame();
        ACTIVE.set(frame);
        try {
            if (!current.getAsBoolean()) {
                return false;
            }
            T first = read.get();
            if (!current.getAsBoolean() || frame.invalid) {
                return false;
            }
            T second = read.get();
            // first non-null and equal to second implies second is non-null too, so eligible never
            // sees null.
            return first != null && Objects.equals(first, second) && eligible.test(second)
                    && current.getAsBoolean() && !frame.invalid;
        } catch (LinkageError | RuntimeException failure) {
            return false;
        } finally {
            ACTIVE.remove();
        }
    }

    private static final class Frame {
        boolean invalid;
    }
}
