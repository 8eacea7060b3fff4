/*
 * Tracks one drink use through a fixed series of steps: beginConsume, consumed, dispatch,
 * authority, enter, then at most one effect per slot. Each step checks that the steps before it
 * happened and that the caller still reports the use as current. Any check that fails sets
 * invalidated, and nothing clears it, so every later step fails too. The authority value recorded
 * after dispatch must later equal the value that effect observes before a tier is returned.
 */
package com.ixnovik.survival.compat.drink;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

final class MeasuredDrinkClaim<T> {
    /**
     * Stack count when the use was captured; remaining() is this count minus the one item a drink
     * consumes.
     */
    private final int before;
    private boolean invalidated;
    private boolean started;
    private boolean consumed;
    private boolean dispatched;
    private boolean entered;
    private int effects;
    private T authority;

    MeasuredDrinkClaim(int before) {
        this.before = before;
        // A count of zero or less is invalid from the start, so beginConsume can never succeed on
        // an empty stack.
        if (before < 1) this.invalidated = true;
    }

    void invalidate() { this.invalidated = true; }
    boolean valid() { return !this.invalidated; }
    int remaining() { return this.before - 1; }

    boolean beginConsume(int count, int amount, boolean current) {
        // Exactly one item must be taken from a stack still holding the captured count, and only
        // once: a second call fails because started is already set.
        if (this.invalidated || this.started || !current || count != this.before || amount != 1) {
            this.invalidated = true;
            return false;
        }
        this.started = true;
        return true;
    }

    void consumed(int count, boolean current) {
        // After the shrink the count must equal remaining(); for a captured stack of 3 it must now
        // be 2.
        if (!this.started || this.consumed || !current || count != this.remaining()) {
            this.invalidated = true;
            return;
        }
        this.consumed = true;
    }

    boolean dispatch(boolean current) {
        if (this.invalidated || !this.consumed || this.dispatched || !current) {
            this.invalidated = true;
            return false;
        }
        this.dispatched = true;
        return true;
    }

    void authority(T candidate) {
        // Authority can be set once, and only after dispatch and before enter; a null candidate or
        // a second value invalidates the claim.
        if (!this.dispatched || this.entered || this.authority != null || candidate == null) {
            this.invalidated = true;
            return;
        }
        this.authority = candidate;
    }

    boolean enter(boolean current) {
        if (this.invalidated || !this.dispatched || this.authority == null || this.entered || !current) {
            this.invalidated = true;
            return false;
        }
        this.entered = true;
        return true;
    }

    int effect(int slot, Supplier<T> supplier, ToIntFunction<T> toIntFunction, BooleanSupplier stillCurrent) {
        if (slot < 0 || slot > 1 || !this.entered || this.invalidated) return 0;
        // each effect slot may be boosted at most once per claim
        int bit = 1 << slot;
        // Slot 0 uses bit 1 and slot 1 uses bit 2. The bit is set before the checks below, so a
        // failed attempt also uses up the slot.
        if ((this.effects & bit) != 0) return 0;
        this.effects |= bit;
        try {
            if (!stillCurrent.getAsBoolean() || this.invalidated) {
                this.invalidated = true;
                return 0;
            }
            T observed = supplier.get();
            // The observed value must equal the authority recorded at dispatch, and currency is
            // checked again after the supplier has run.
            if (this.invalidated || !this.authority.equals(observed) || !stillCurrent.getAsBoolean() || this.invalidated) {
                this.invalidated = true;
                return 0;
            }
            int tier = toIntFunction.applyAsInt(observed);
            // A tier outside 1 to 5 yields 0, which callers treat as no boost.
            return this.invalidated || tier < 1 || tier > 5 ? 0 : tier;
        }
        catch (RuntimeException runtimeException) {
            this.invalidated = true;
            return 0;
        }
    }
}
