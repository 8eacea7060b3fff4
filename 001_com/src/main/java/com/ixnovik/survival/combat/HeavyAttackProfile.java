/*
 * Tuning values for one heavy melee attack and the two helpers that apply them. The compact
 * constructor rejects multipliers at or below 1, a stamina cost that is not positive, and windup,
 * cooldown and regen delay values in the wrong order. scaledDamage and blockImpact scale their
 * input and cap the result.
 */
package com.ixnovik.survival.combat;

/** Validated metrics for heavy melee attacks. */
public record HeavyAttackProfile(
        Style style,
        float entityDamageMultiplier,
        float blockProgressMultiplier,
        float staminaCost,
        int windupTicks,
        int cooldownTicks,
        int staminaRegenDelayTicks
) {
    public HeavyAttackProfile {
        if (style == null) throw new IllegalArgumentException("style must not be null");
        requireFiniteAbove(entityDamageMultiplier, 1.0F, "entityDamageMultiplier");
        requireFiniteAbove(blockProgressMultiplier, 1.0F, "blockProgressMultiplier");
        requireFiniteAbove(staminaCost, 0.0F, "staminaCost");
        // Windup must be at least one tick and end before the cooldown: windup 5 with cooldown 12
        // passes, windup 12 with cooldown 12 throws.
        if (windupTicks < 1 || windupTicks >= cooldownTicks) {
            throw new IllegalArgumentException(
                    "windupTicks must be positive and shorter than cooldownTicks");
        }
        if (cooldownTicks < 2) {
            throw new IllegalArgumentException("cooldownTicks must be at least two ticks");
        }
        // The regen delay must be at least as long as the cooldown, so stamina cannot start
        // regenerating while the attack is still cooling down.
        if (staminaRegenDelayTicks < cooldownTicks) {
            throw new IllegalArgumentException(
                    "staminaRegenDelayTicks must cover the attack cooldown");
        }
    }

    /**
     * Positive finite damage is multiplied and capped at 2048, for example 10 with a multiplier of
     * 1.5 gives 15; zero, negative, NaN or infinite input is returned unchanged.
     */
    public float scaledDamage(float candidate) {
        return candidate > 0.0F && Float.isFinite(candidate)
                ? Math.min(2048.0F, candidate * entityDamageMultiplier) : candidate;
    }

    /**
     * Block progress is capped at 1, for example 0.4 with a multiplier of 3 gives 1.0;
     * non-positive or non-finite input becomes 0.
     */
    public float blockImpact(float candidate) {
        return candidate > 0.0F && Float.isFinite(candidate)
                ? Math.min(1.0F, candidate * blockProgressMultiplier) : 0.0F;
    }

    private static void requireFiniteAbove(float value, float bound, String name) {
        // The isFinite test is what rejects NaN, since NaN compared with any bound is false.
        if (!Float.isFinite(value) || value <= bound) {
            throw new IllegalArgumentException(name + " must be finite and above " + bound);
        }
    }

    public enum Style { BLADE, BALANCED, CHOPPING, IMPACT, TOOL, FIST }
}
