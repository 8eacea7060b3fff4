/*
 * A one-shot token bound by reference to an actor, a target and a stack. claim succeeds only once
 * and only for those same three objects. Any null part, mismatch, repeat or invalidate call leaves
 * the token invalid from then on.
 */
package com.ixnovik.survival.combat;

final class CuttingDeferredClaim {
    private final Object actor;
    private final Object target;
    private final Object stack;
    private boolean used;
    private boolean invalid;

    CuttingDeferredClaim(Object actor, Object target, Object stack) {
        this.actor = actor;
        this.target = target;
        this.stack = stack;
        this.invalid = actor == null || target == null || stack == null;
    }

    boolean claim(Object actor, Object target, Object stack) {
        if (used || invalid || this.actor != actor
                || this.target != target || this.stack != stack) {
            invalid = true;
            return false;
        }
        used = true;
        return true;
    }

    boolean valid() {
        return !invalid;
    }

    void invalidate() {
        invalid = true;
    }
}
