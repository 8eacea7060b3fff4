/*
 * Duration rules for the boosted dose, plus a check that recognises the exact unmodified native
 * dose.
 */
package com.ixnovik.survival.compat.drink;

final class MeasuredDrinkRules {
    static final int NATIVE_TICKS = 180;

    private MeasuredDrinkRules() {
    }

    static int duration(int durationTier) {
        if (durationTier < 1 || durationTier > 5) return NATIVE_TICKS;
        // Each tier adds 18 ticks; tier 3 gives 180 + 54 = 234.
        return NATIVE_TICKS + 18 * durationTier;
    }

    static boolean nativeDose(int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        return duration == NATIVE_TICKS && amplifier == 0 && ambient && visible && showIcon;
    }
}
