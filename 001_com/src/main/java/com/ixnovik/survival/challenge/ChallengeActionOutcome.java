/*
 * Lists every result a challenge action can report: tracking or claim success, refusals made
 * before any change, and failed or uncertain saves.
 */
package com.ixnovik.survival.challenge;

public enum ChallengeActionOutcome {
    TRACKED,
    CLAIMED,
    ALREADY_TRACKED,
    ALREADY_CLAIMED,
    LOCKED,
    NOT_COMPLETE,
    CREATIVE,
    UNAVAILABLE,
    /** The failed install left the previous challenge state in place. */
    NOT_SAVED,
    /** The store's state after a failed install could not be determined. */
    CLAIM_UNCERTAIN,
    UNKNOWN,
    UNTRACKED,
    NOT_TRACKED
}
