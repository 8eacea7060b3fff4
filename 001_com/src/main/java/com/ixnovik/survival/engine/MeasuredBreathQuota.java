/*
 * Spaces out a per-tick charge by rank: debit returns 1 to charge and 0 to skip. A repeated tick,
 * a bad argument, a reentrant call or an owner mismatch makes the quota invalid, and from then on
 * every call charges 1. A change of owner or rank restarts the count.
 */
package com.ixnovik.survival.engine;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class MeasuredBreathQuota<T> {
    private final BiPredicate<T, T> compatible;
    private T owner;
    private int rank;
    private int remainder;
    private long worldTick = Long.MIN_VALUE;
    private int playerTick = Integer.MIN_VALUE;
    private boolean valid = true;
    private boolean busy;

    MeasuredBreathQuota(BiPredicate<T, T> compatible) {
        this.compatible = Objects.requireNonNull(compatible);
    }

    boolean valid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }

    int debit(long worldTick, int playerTick, int rank, T expectedOwner,
            Supplier<T> currentOwner, BooleanSupplier ownerCurrent) {
        // Both ticks must strictly increase, so a second call for the same tick invalidates the
        // quota.
        if (!valid || busy || worldTick < 0 || playerTick < 0
                || worldTick <= this.worldTick
                || playerTick <= this.playerTick
                || rank < 1 || rank > 5 || expectedOwner == null) {
            invalidate();
            return 1;
        }
        this.worldTick = worldTick;
        this.playerTick = playerTick;
        // busy makes a reentrant call from a callback invalidate the quota and charge.
        busy = true;
        try {
            if (!ownerCurrent.getAsBoolean() || !valid) {
                invalidate();
                return 1;
            }
            T actual = currentOwner.get();
            if (!expectedOwner.equals(actual) || !valid
                    || !ownerCurrent.getAsBoolean() || !valid) {
                invalidate();
                return 1;
            }
            // Accumulates 5 per call and debits once it reaches 5 + 2 * rank.
            int host = 5 + 2 * rank;
            // A restart sets the remainder to host - 1, so the first call after it always charges.
            if (owner == null || this.rank != rank
                    || !compatible.test(owner, actual)) {
                remainder = host - 1;
            }
            if (!valid || !ownerCurrent.getAsBoolean() || !valid) {
                invalidate();
                return 1;
            }
            this.rank = rank;
            owner = actual;
            // Example: rank 5 gives host 15; from 14 the calls reach 19 (charge, keep 4), 9
            // (skip), 14 (skip), 19 (charge), so one call in three charges. At rank 1 five of
            // every seven calls charge.
            remainder += 5;
            if (remainder < host) {
                return 0;
            }
            remainder -= host;
            return 1;
        } catch (RuntimeException error) {
            invalidate();
            return 1;
        } finally {
            busy = false;
        }
    }
}
