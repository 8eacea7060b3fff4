/*
 * Tracks one medicine use against the stack count seen at start. beginConsume runs once and
 * accepts removing exactly one item from an unchanged, matching stack. consumed confirms the count
 * then fell by one, after which one replacement may be claimed. finish closes the claim and is
 * true only if both happened.
 */
package com.ixnovik.survival.medicine;

final class MedicalConsumptionClaim {
    private final int before;
    private boolean observed;
    private boolean accepted;
    private boolean consumed;
    private boolean replacement;
    private boolean closed;

    MedicalConsumptionClaim(int before) {
        if (before < 1) {
            throw new IllegalArgumentException("Empty medicine");
        }
        this.before = before;
    }

    boolean beginConsume(int count, int amount, boolean matches) {
        if (closed || observed) {
            return false;
        }
        // The first call marks the claim observed even when it returns false, so a rejected start
        // cannot be retried.
        observed = true;
        accepted = amount == 1 && count == before && matches;
        return accepted;
    }

    void consumed(int count, boolean matches) {
        if (!closed && accepted && matches && count == before - 1) {
            consumed = true;
        }
    }

    boolean claimReplacement() {
        if (closed || !consumed || replacement) {
            return false;
        }
        replacement = true;
        return true;
    }

    boolean finish() {
        if (closed) {
            return false;
        }
        closed = true;
        return consumed && replacement;
    }

    boolean ownsReplacement() {
        return replacement;
    }

    int remaining() {
        return before - 1;
    }
}
