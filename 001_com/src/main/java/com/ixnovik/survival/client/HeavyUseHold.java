/*
 * Tells a continuing Use press apart from a fresh one, in both hold and toggle Use modes.
 * HeavyAttackClient feeds it physical edges, a per-tick observation and each main-hand Use
 * trigger, and onUse turns that history into PASS, FIST or SUPPRESS.
 */
package com.ixnovik.survival.client;

/**
 * Distinguishes one physical held Use press (including its toggle-mode off
 * click) from a newly lifted press.
 */
final class HeavyUseHold {
    /**
     * The new-press latch; it starts true and is consumed by onUse.
     */
    private boolean releasedSinceLastUse = true;
    /**
     * Whether the current press ever had a non-empty main hand.
     */
    private boolean pressHadItem;
    private boolean pendingToggleOffClick;

    /**
     * Observe the resulting vanilla state once per client tick. In hold mode a
     * released Use key while the game is active counts as a release; any
     * pending toggle-off click is dropped.
     */
    void observe(boolean useDown, boolean gameActive, boolean toggleUse) {
        if (gameActive && !useDown && !toggleUse) {
            releasedSinceLastUse = true;
        }
        pendingToggleOffClick = false;
    }

    void physicalRelease(boolean toggleUse) {
        // In toggle mode a physical release is not a Use release; hold mode
        // releases immediately.
        if (!toggleUse) {
            releasedSinceLastUse = true;
        }
    }

    /** Record one observed toggle click, including the deliberate off click. */
    void toggled(boolean down) {
        releasedSinceLastUse = true;
        if (!down) {
            pendingToggleOffClick = true;
        }
    }

    /**
     * Example: a press holding an item gives PASS; if the item is used up while still held, later
     * triggers give SUPPRESS; releasing and pressing again empty-handed gives FIST.
     */
    Decision onUse(boolean toggleUse, boolean noItem) {
        if (releasedSinceLastUse) {
            // A new press starts without an item remembered.
            releasedSinceLastUse = false;
            pressHadItem = false;
        }
        if (!noItem) {
            // Remember that this press held an item at some point.
            pressHadItem = true;
        }
        boolean supersedingToggleOff = toggleUse && pendingToggleOffClick;
        pendingToggleOffClick = false;
        if (supersedingToggleOff) {
            // The off click ends the press.
            releasedSinceLastUse = true;
        }
        if (!noItem) {
            return Decision.PASS;
        }
        return !pressHadItem && !supersedingToggleOff ? Decision.FIST : Decision.SUPPRESS;
    }

    void reset() {
        releasedSinceLastUse = true;
        pressHadItem = false;
        pendingToggleOffClick = false;
    }

    /**
     * Peeks without consuming the latch.
     */
    public boolean newPress() {
        // False while a toggle-off click is pending, so that click is not taken for a new press.
        return releasedSinceLastUse && !pendingToggleOffClick;
    }

    enum Decision {
        PASS,
        FIST,
        SUPPRESS
    }
}
