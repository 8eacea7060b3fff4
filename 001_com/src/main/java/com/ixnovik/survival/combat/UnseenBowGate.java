/*
 * Tracks, per thread, the phase of one bow opening. open pushes a gate and close restores the
 * previous one. enter and leave advance only from the expected phase; any mismatch invalidates the
 * gate for good. A nested open marks both the outer and the new gate invalid, so neither can pay.
 */
package com.ixnovik.survival.combat;

import java.util.function.Supplier;

/**
 * Single-thread phase gate for one bow opening. Opening a nested gate
 * invalidates both the outer and the new gate.
 */
public final class UnseenBowGate implements AutoCloseable {
    public enum Phase { ROOT, DRAW, AMMO_CALL, AMMO, SHOOT_CALL, SHOOT, SPAWN_CALL, SPAWN }

    private static final ThreadLocal<UnseenBowGate> ACTIVE = new ThreadLocal<>();
    private final UnseenBowGate previous;
    private Phase phase = Phase.ROOT;
    private boolean invalid, closed;

    private UnseenBowGate() {
        previous = ACTIVE.get();
        if (previous != null) {
            previous.invalid = true;
            invalid = true;
        }
        ACTIVE.set(this);
    }

    public static UnseenBowGate open() { return new UnseenBowGate(); }

    public boolean current() { return !invalid && !closed && ACTIVE.get() == this; }

    /**
     * For example, at DRAW, enter(DRAW, AMMO_CALL) moves on and returns true. enter(AMMO,
     * SHOOT_CALL) instead invalidates the gate and returns false.
     */
    public boolean enter(Phase expected, Phase next) {
        if (!current() || phase != expected) {
            invalidate();
            return false;
        }
        phase = next;
        return true;
    }

    public void leave(Phase expected, Phase next) {
        if (!current() || phase != expected) invalidate();
        else phase = next;
    }

    public boolean at(Phase expected) { return current() && phase == expected; }

    public void invalidate() { invalid = true; }

    /**
     * Runs a foreign observer; a failure simply means "not a current fact".
     */
    public <T> T observe(Supplier<T> observer, T fallback) {
        if (!current()) return fallback;
        try {
            T value = observer.get();
            // Checked again because the observer may have closed or invalidated this gate.
            return current() ? value : fallback;
        } catch (LinkageError | RuntimeException ignored) {
            invalidate();
            return fallback;
        }
    }

    @Override
    public void close() {
        // A close out of order, or a second close, only invalidates and leaves the thread-local
        // untouched.
        if (!closed && ACTIVE.get() == this) {
            closed = true;
            if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous);
        } else {
            invalidate();
        }
    }
}
