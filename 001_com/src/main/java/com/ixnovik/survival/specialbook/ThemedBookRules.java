/*
 * Holds stateless formulas for themed effects, each keeping its input unless every condition
 * holds.
 */
package com.ixnovik.survival.specialbook;

/** Pure rules for themed special-book effects. */
public final class ThemedBookRules {
    private ThemedBookRules() {}

    public static float crouchedJumpCost(float currentCost, boolean crouched, boolean heavyArmor) {
        if (!Float.isFinite(currentCost) || currentCost < 0.0F) {
            throw new IllegalArgumentException("jump cost");
        }
        // Caps only when crouched in heavy armor: 5.0 becomes 3.5, while 2.0 stays 2.0. NaN,
        // infinite, or negative costs throw.
        return crouched && heavyArmor ? Math.min(currentCost, 3.5F) : currentCost;
    }

    public static float nightNoise(float current, boolean crouching, boolean heavyArmor, boolean night) {
        // Invalid noise values pass through unchanged instead of throwing, unlike the jump cost.
        if (!Float.isFinite(current) || current < 0.0F) return current;
        // A 5% reduction, so 10.0 becomes 9.5.
        return crouching && heavyArmor && night ? current * 0.95F : current;
    }

    public static int nightCapacity(int current, boolean night, boolean completed, boolean armor) {
        // Only 0..18 is accepted. At night, with the series completed and no armor, the result is
        // raised to the full 18.
        if (current < 0 || current > 18) throw new IllegalArgumentException("capacity");
        return night && completed && !armor ? 18 : current;
    }
}
