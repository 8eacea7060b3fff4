/*
 * Tracks one long-reach control attempt as a one-way sequence. decide rolls once, open needs a
 * selected attempt, and commit needs an opened one. Any invalidation or a successful commit ends
 * the attempt for good.
 */
package com.ixnovik.survival.combat;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

final class LongReachControlAttempt {

    private boolean invalid;
    private boolean decided;
    private boolean selected;
    private boolean opened;
    private boolean committing;
    private boolean committed;

    void invalidate() {
        invalid = true;
    }

    boolean valid() {
        return !invalid && !committed;
    }

    /**
     * Marks the attempt as decided before any check, so a second call returns false even if the
     * first one lost. Settled state and validity are checked again after the roll.
     */
    boolean decide(int rank, BooleanSupplier settled, IntSupplier rankRoll) {
        if (!valid() || decided) return false;
        decided = true;
        if (!settled.getAsBoolean() || !valid()) return false;
        selected = LongReachControlRules.wins(rank, rankRoll.getAsInt())
                && settled.getAsBoolean() && valid();
        return selected;
    }

    boolean open(boolean focused) {
        if (!focused || !valid() || !selected || opened) {
            invalidate();
            return false;
        }
        opened = true;
        return true;
    }

    /**
     * An unfocused or reentrant call invalidates the attempt, while an unopened attempt just
     * returns false. The committing flag catches startSettled calling back into commit.
     */
    boolean commit(boolean focused, BooleanSupplier startSettled) {
        if (!focused) {
            invalidate();
            return false;
        }
        if (committing) {
            invalidate();
            return false;
        }
        if (!valid() || !opened) return false;
        committing = true;
        try {
            if (!startSettled.getAsBoolean() || !valid()) {
                invalidate();
                return false;
            }
            committed = true;
            return true;
        } finally {
            committing = false;
        }
    }
}
