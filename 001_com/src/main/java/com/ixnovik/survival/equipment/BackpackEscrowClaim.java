/*
 * A one-way state machine for a single escrow claim. It starts prepared, becomes removed or
 * rejected once, and a removed claim then ends either issued or held. Out-of-order removal or
 * rejection throws. Calling issue in the wrong phase only returns false, and uncertain forces the
 * held phase from any state.
 */
package com.ixnovik.survival.equipment;

final class BackpackEscrowClaim {
    private enum Phase {PREPARED, REMOVED, ISSUED, REJECTED, HELD}
    private Phase phase = Phase.PREPARED;
    void removed() {
        if (phase != Phase.PREPARED) throw new IllegalStateException("duplicate escrow removal");
        phase = Phase.REMOVED;
    }
    void rejected() {
        if (phase != Phase.PREPARED) throw new IllegalStateException("late escrow rejection");
        phase = Phase.REJECTED;
    }
    // Only a removed claim can be issued; any incomplete confirmation leaves it held.
    boolean issue(boolean added, boolean presence) {
        if (phase != Phase.REMOVED) return false;
        if (added && presence) {
            phase = Phase.ISSUED;
            return true;
        }
        phase = Phase.HELD;
        return false;
    }
    void uncertain() {
        phase = Phase.HELD;
    }
}
