/*
 * Holds per-tick stamina constants and small pure functions that classify movement and scale
 * stamina recovery. Callers pick a Movement with movement, then take recoveryFactor for it.
 * Spending uses sprintCost or swimSprintExtraCost, where armor weight adds a linear surcharge.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.data.StaminaBlockage;

/** Reference stamina rates and recovery factors, with armor weight raising sprint costs. */
final class ReferenceStaminaRules {
    static final int TICKS_PER_SECOND = 20;
    static final float BASE_RATE_PER_TICK = 0.5F;
    static final float SPRINT_PER_TICK = 0.225F;
    static final float SWIM_SPRINT_EXTRA_PER_TICK = 0.225F;
    static final float WATER_MOVE_PER_TICK = 0.075F;
    static final float SPRINT_ARMOR_PER_KG = 0.006428572F;
    static final float SWIM_ARMOR_PER_KG = 0.0074999994F;
    static final int MOVEMENT_PAUSE_TICKS = 1;
    static final float FLOATING_FACTOR = 0.9F;
    static final float CROUCH_WALK_FACTOR = 0.85F;
    static final float STARVING_FACTOR = 0.9F;

    private ReferenceStaminaRules() {
    }

    enum Movement {
        STILL_OR_WALKING,
        CROUCH_WALKING,
        FLOATING,
        WATER_MOVING,
        SPRINT_SWIMMING,
        SPRINTING
    }

    /** Sprint stamina cost per tick, rising with armor weight. */
    static float sprintCost(float armorWeightKg) {
        // Non-finite or negative weight counts as 0 kg; for example 14 kg adds about 0.09, giving
        // about 0.315 per tick.
        return SPRINT_PER_TICK + Math.max(0.0F, finite(armorWeightKg)) * SPRINT_ARMOR_PER_KG;
    }

    /**
     * Clamps weight the same way as sprintCost; for example 10 kg adds about 0.075, for an extra
     * of about 0.3 per tick.
     */
    static float swimSprintExtraCost(float armorWeightKg) {
        return SWIM_SPRINT_EXTRA_PER_TICK
                + Math.max(0.0F, finite(armorWeightKg)) * SWIM_ARMOR_PER_KG;
    }

    static Movement movement(
            boolean verifiedSprinting, boolean consumesSprintStamina, boolean eligibleWaterMovement,
            boolean landCrouchWalking, boolean onGround, boolean committedBodyMovement) {
        // Checks run in priority order: the sprint-swim flag beats verified sprinting, and both
        // beat the water and crouch states.
        if (consumesSprintStamina) {
            return Movement.SPRINT_SWIMMING;
        }
        if (verifiedSprinting) {
            return Movement.SPRINTING;
        }
        // Water states apply only off the ground; on the ground the crouch check or the default is
        // used.
        if (eligibleWaterMovement && !onGround) {
            return committedBodyMovement ? Movement.WATER_MOVING : Movement.FLOATING;
        }
        if (landCrouchWalking && onGround && committedBodyMovement) {
            return Movement.CROUCH_WALKING;
        }
        return Movement.STILL_OR_WALKING;
    }

    static float recoveryFactor(Movement movement, boolean starving) {
        float base = switch (movement) {
            case STILL_OR_WALKING -> 1.0F;
            case CROUCH_WALKING -> CROUCH_WALK_FACTOR;
            case FLOATING -> FLOATING_FACTOR;
            case WATER_MOVING, SPRINTING, SPRINT_SWIMMING -> 0.0F;
        };
        // Sprinting, sprint-swimming and water movement give 0 regardless of hunger; for example
        // crouch-walking while starving gives 0.85 times 0.9, that is 0.765.
        return base * (starving ? STARVING_FACTOR : 1.0F);
    }

    static boolean starving(float fullness) {
        // NaN or infinite fullness never counts as starving.
        return Float.isFinite(fullness) && fullness <= 0.02F;
    }

    /** Usable stamina ceiling, as computed by StaminaBlockage. */
    static float usableMaximum(float maxStamina, float burnedPermille, float temporaryAdjustment) {
        return StaminaBlockage.usableMaximum(maxStamina, burnedPermille, temporaryAdjustment);
    }

    private static float finite(float value) {
        return Float.isFinite(value) ? value : 0.0F;
    }
}
