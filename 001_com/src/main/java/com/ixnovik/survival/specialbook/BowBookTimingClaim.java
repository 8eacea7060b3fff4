/*
 * One-shot check that turns a recorded native bow start, identified by its sequence number, into a
 * new use cursor moved back by a small offset. The first consume with the matching sequence uses
 * up the claim whether it succeeds or not, so a rejected or repeated request is never retried.
 */
package com.ixnovik.survival.specialbook;

/** Consumes one complete synchronous native-bow start into exactly one timing offset. */
public final class BowBookTimingClaim {
    /** Remaining use ticks of a freshly started native bow use. */
    public static final int NATIVE_DURATION = 72_000;
    /** Inclusive upper bound for the requested offset. */
    public static final int MAX_OFFSET = 1;

    private final int sequence;
    private final int initialDuration;
    private boolean consumed;

    public BowBookTimingClaim(int sequence, int initialDuration) {
        this.sequence = sequence;
        this.initialDuration = initialDuration;
    }

    /**
     * Returns the only accepted new cursor, or -1; the claim can be consumed once.
     */
    public int consume(
            int observedSequence,
            int observedInitialDuration,
            int requestedOffset,
            int nativeCursor,
            boolean sameMainMenuClick) {
        // A mismatched sequence leaves the claim unused.
        if (observedSequence != sequence || consumed) return -1;
        consumed = true;
        // Accepts only a fresh 72000-tick use that both sides observed the same way, with an
        // offset of exactly 1 given MAX_OFFSET. For example, cursor 72000 with offset 1 returns
        // 71999, while cursor 1 is rejected because it must exceed the offset.
        return sameMainMenuClick
                && sequence >= 0
                && initialDuration == NATIVE_DURATION
                && observedInitialDuration == initialDuration
                && requestedOffset >= 1
                && requestedOffset <= MAX_OFFSET
                && nativeCursor > requestedOffset
                && nativeCursor <= initialDuration
                ? nativeCursor - requestedOffset : -1;
    }
}
