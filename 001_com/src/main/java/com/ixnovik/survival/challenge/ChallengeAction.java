/*
 * Names the three challenge actions a client can request, and maps each one to and from a fixed
 * integer used on the wire.
 */
package com.ixnovik.survival.challenge;

public enum ChallengeAction {
    TRACK(0),
    CLAIM(1),
    UNTRACK(2);

    private final int wireId;

    ChallengeAction(int wireId) {
        this.wireId = wireId;
    }

    public int wireId() {
        return wireId;
    }

    /**
     * Any id outside 0..2 throws instead of falling back to a default.
     */
    public static ChallengeAction fromWireId(int wireId) {
        return switch (wireId) {
            case 0 -> TRACK;
            case 1 -> CLAIM;
            case 2 -> UNTRACK;
            default -> throw new IllegalArgumentException("unknown challenge action " + wireId);
        };
    }
}
