/*
 * Keeps a per-thread chain of open claims on item stacks, each linked to the claim open before it.
 * A stack object already in the chain cannot be opened again. Opening while others are open marks
 * all of them nested. Each claim can be claimed once and must be closed to make its predecessor
 * active again.
 */
package com.ixnovik.survival.knowledge;

final class MagazineReadClaim implements AutoCloseable {
    private static final ThreadLocal<MagazineReadClaim> ACTIVE = new ThreadLocal<>();

    private final Object stack;
    private final MagazineReadClaim previous;
    private boolean claimed;
    private boolean nested;
    private boolean closed;

    private MagazineReadClaim(Object stack, MagazineReadClaim previous) {
        this.stack = stack;
        this.previous = previous;
    }

    static MagazineReadClaim open(Object stack) {
        if (stack == null) {
            return null;
        }
        MagazineReadClaim current = ACTIVE.get();
        boolean duplicate = false;
        for (MagazineReadClaim entry = current; entry != null; entry = entry.previous) {
            entry.nested = true;
            // Identity comparison, so only the same stack object counts as a duplicate. Every
            // enclosing claim is marked nested even when a duplicate stops the open.
            duplicate |= entry.stack == stack;
        }
        if (duplicate) {
            return null;
        }
        MagazineReadClaim claim = new MagazineReadClaim(stack, current);
        ACTIVE.set(claim);
        return claim;
    }

    boolean current() {
        return !closed && ACTIVE.get() == this;
    }

    boolean bonusAllowed() {
        return current() && claimed && !nested;
    }

    boolean claim() {
        if (!current() || claimed) {
            return false;
        }
        claimed = true;
        return true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // A claim closed out of order is only flagged closed, and the active slot stays with the
        // newer claim.
        if (ACTIVE.get() != this) {
            return;
        }
        if (previous == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(previous);
        }
    }
}
