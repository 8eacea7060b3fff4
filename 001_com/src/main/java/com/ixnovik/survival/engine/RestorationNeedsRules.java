/*
 * Adds restored stamina to a survival-state editor and charges hydration and fullness in
 * proportion to the points actually restored. The charge is scaled by costMultiplier, which turns
 * a mastery level into the fraction of the cost charged.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.data.SurvivalStateEditor;

import java.util.Objects;
import java.util.OptionalInt;

/**
 * Paid Restoration policy: restores stamina and charges hydration and fullness per restored point,
 * discounted by mastery.
 */
final class RestorationNeedsRules {
    static final float HYDRATION_PER_POINT = 0.00453F;
    static final float FULLNESS_PER_POINT = 0.00408F;

    private RestorationNeedsRules() {
    }

    static float costMultiplier(OptionalInt mastery) {
        Objects.requireNonNull(mastery);
        // Mastery 0 to 5 takes 5% off per level, so 4 gives 0.8; missing or out-of-range mastery
        // pays full price.
        return mastery.isEmpty() || mastery.getAsInt() < 0 || mastery.getAsInt() > 5
                ? 1.0F : (100 - mastery.getAsInt() * 5) / 100.0F;
    }

    /** Adds at most one pulse and consumes only the exact restored-stamina cost. */
    static float restore(
            SurvivalStateEditor state, float pulse, float maxStamina, OptionalInt mastery) {
        return restore(state, pulse, maxStamina, mastery, HYDRATION_PER_POINT, FULLNESS_PER_POINT);
    }

    static float restore(
            SurvivalStateEditor state, float pulse, float maxStamina, OptionalInt mastery,
            float hydrationPerPoint, float fullnessPerPoint) {
        Objects.requireNonNull(state);
        float discount = costMultiplier(mastery);
        float before = state.stamina;
        if (!Float.isFinite(pulse) || pulse <= 0.0F || !Float.isFinite(maxStamina)
                || maxStamina <= 0.0F || !Float.isFinite(before) || before >= maxStamina) {
            return 0.0F;
        }
        // Only the part of the pulse that fits under the cap is charged: stamina 95, pulse 10, max
        // 100 restores 5. Negative stamina counts from 0, so rising from -3 to 7 charges 7 points.
        float after = Math.min(maxStamina, before + pulse);
        float restored = Math.max(0.0F, after) - Math.max(0.0F, before);
        state.stamina = after;
        if (restored <= 0.0F) {
            return 0.0F;
        }
        // Non-positive or non-finite rates charge nothing; hydration and fullness are not clamped
        // here and may drop below zero.
        state.hydration -= restored * cost(hydrationPerPoint) * discount;
        state.fullness -= restored * cost(fullnessPerPoint) * discount;
        return restored;
    }

    private static float cost(float rate) {
        return Float.isFinite(rate) && rate > 0.0F ? rate : 0.0F;
    }
}
