/*
 * Gates a single removal through two ordered steps, enter and then commit. Each step may happen
 * once and compares the objects it is given by reference against those supplied at construction. A
 * mismatch, a repeat, commit without enter, or invalidate leaves the guard permanently invalid.
 */
package com.ixnovik.survival.combat;

/** Independent fail-closed ownership gate for the one used bleeding removal. */
final class HardyReserveRemovalGuard {
    private final Object player;
    private final Object holder;
    private final Object effect;
    private boolean entered;
    private boolean committed;
    private boolean invalid;

    HardyReserveRemovalGuard(Object player, Object holder, Object effect) {
        // A guard with no identity to compare against is refused at construction rather than left
        // open.
        if (player == null || holder == null || effect == null) {
            throw new IllegalArgumentException("removal identity");
        }
        this.player = player;
        this.holder = holder;
        this.effect = effect;
    }

    boolean enter(Object actualPlayer, Object actualHolder) {
        if (invalid || entered) return false;
        // The step is marked used before the comparison, so even a failed enter uses up the only
        // attempt.
        entered = true;
        if (actualPlayer != player || actualHolder != holder) {
            invalid = true;
            return false;
        }
        return true;
    }

    boolean commit(Object actualPlayer, Object actualHolder, Object live) {
        if (invalid || !entered || committed) return false;
        // Like enter, a failed commit still uses up its single attempt.
        committed = true;
        if (actualPlayer != player || actualHolder != holder || live != effect) {
            invalid = true;
            return false;
        }
        return true;
    }

    void invalidate() { invalid = true; }
    boolean valid() { return !invalid; }
}
