/*
 * Tracks sprint exhaustion from stamina with hysteresis and converts the result into a food level
 * used to gate sprinting.
 */
package com.ixnovik.survival.engine;

/**
 * Stamina-only sprint hysteresis, expressed as an open or exhausted food level.
 */
public final class StaminaSprintGate {
    public static final int OPEN_FOOD = 17;
    public static final int EXHAUSTED_FOOD = 6;
    public static final float RESUME_FRACTION = 0.10F;
    static final float RESUME_FALLBACK = 10.0F;

    private StaminaSprintGate() {
    }

    public static boolean exhausted(boolean previous, float stamina, float maxStamina) {
        // Zero, negative or non-finite stamina always exhausts, whatever the previous state.
        if (!Float.isFinite(stamina) || stamina <= 0.0F) {
            return true;
        }
        if (!previous) {
            return false;
        }
        // Once exhausted, sprinting resumes only at 10% of max, so max 150 needs 15; an invalid
        // max falls back to 10.
        float resume = Float.isFinite(maxStamina) && maxStamina > 0.0F
                ? maxStamina * RESUME_FRACTION : RESUME_FALLBACK;
        return stamina < resume;
    }

    public static int foodLevel(boolean exhausted) {
        return exhausted ? EXHAUSTED_FOOD : OPEN_FOOD;
    }

}
