/*
 * Tracks one bleed claim through two one-way sequences: enter then commit (then installed), and
 * prepared then arm then procedure. Repeating a step or taking one out of order sets `invalid`
 * permanently. Every later step then fails, and `valid` reports false.
 */
package com.ixnovik.survival.combat;

final class CuttingBleedClaim {
    private boolean entered;
    private boolean committed;
    private boolean installed;
    private boolean invalid;
    private boolean prepared;
    private boolean armed;
    private boolean procedure;

    boolean enter() {
        if (entered || invalid) {
            invalid = true;
            return false;
        }
        entered = true;
        return true;
    }

    boolean commit() {
        if (!entered || committed || invalid) {
            invalid = true;
            return false;
        }
        committed = true;
        return true;
    }

    /**
     * Ignored unless commit succeeded, so `replacedNative` is true only after a committed claim.
     */
    void installed() {
        if (committed) {
            installed = true;
        }
    }

    boolean replacedNative() {
        return installed;
    }

    /**
     * Unlike the other steps, this does not check `entered` and does not invalidate when called
     * twice.
     */
    void prepared() {
        if (!invalid) {
            prepared = true;
        }
    }

    boolean arm() {
        if (!prepared || armed || invalid) {
            invalid = true;
            return false;
        }
        armed = true;
        return true;
    }

    boolean armed() {
        return armed;
    }

    boolean procedure() {
        if (!armed || procedure || invalid) {
            invalid = true;
            return false;
        }
        procedure = true;
        return true;
    }

    boolean valid() {
        return !invalid;
    }

    void invalidate() {
        invalid = true;
    }
}
