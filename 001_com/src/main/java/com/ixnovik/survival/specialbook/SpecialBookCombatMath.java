/*
 * Static helpers that combine special-book contributions under the per-channel caps read from
 * SpecialBookEffectChannel, scale stamina costs and refunds, and test horizontal motion relative
 * to a target. Non-finite inputs to the summing, cost and refund helpers throw rather than being
 * clamped, while negative contributions count as zero.
 */
package com.ixnovik.survival.specialbook;

final class SpecialBookCombatMath {
    /**
     * The caps are copied from the channel enum once at class initialisation, so they always equal
     * the matching sharedCap values.
     */
    static final double DIRECT_DAMAGE_CAP = SpecialBookEffectChannel.DIRECT_DAMAGE.sharedCap();
    static final double STAMINA_COST_CAP = SpecialBookEffectChannel.STAMINA_COST.sharedCap();
    static final double MOVEMENT_SPEED_CAP = SpecialBookEffectChannel.MOVEMENT_SPEED.sharedCap();
    static final double INCOMING_DAMAGE_CAP = SpecialBookEffectChannel.INCOMING_DAMAGE.sharedCap();
    static final double HANDLING_CAP = SpecialBookEffectChannel.WEAPON_HANDLING.sharedCap();
    static final double ATTACK_PREPARATION_CAP = SpecialBookEffectChannel.ATTACK_PREPARATION.sharedCap();

    private SpecialBookCombatMath() {
    }

    static double cappedAdd(double left, double right, double cap) {
        if (!Double.isFinite(left) || !Double.isFinite(right) || !Double.isFinite(cap) || cap < 0.0) {
            throw new IllegalArgumentException("non-finite or negative special-book contribution");
        }
        // Negative sides count as zero before summing, so 0.10 plus 0.08 under a 0.15 cap yields
        // 0.15.
        double sum = Math.max(0.0, left) + Math.max(0.0, right);
        return Math.min(cap, sum);
    }

    static float reducedCost(float base, double reduction) {
        if (!Float.isFinite(base) || base < 0.0F) {
            throw new IllegalArgumentException("base stamina cost must be finite and non-negative");
        }
        // The reduction is clamped between zero and the STAMINA_COST cap, so a base of 20 with
        // reduction 0.3 costs 20 × 0.9 = 18, and a negative reduction leaves the cost unchanged.
        return (float) (base * (1.0 - Math.min(STAMINA_COST_CAP, Math.max(0.0, reduction))));
    }

    static float boundedRefund(
            double base,
            double fraction,
            double consumedTotal,
            double gameTimeDelta
    ) {
        if (!Double.isFinite(base) || !Double.isFinite(fraction) || !Double.isFinite(consumedTotal) || !Double.isFinite(gameTimeDelta)) {
            throw new IllegalArgumentException("refund inputs must be finite");
        }
        double clampedBase = Math.max(0.0, base);
        double playerRelative = clampedBase * SpecialBookEffectChannel.STAMINA_REFUND.clamp(fraction);
        double consumedRelative = Math.max(0.0, consumedTotal) * Math.max(0.0, gameTimeDelta);
        // The refund is the smallest of the base, the base times the channel-clamped fraction, and
        // the consumed total times elapsed time: base 100, fraction 0.4 and 10 × 2 consumed give
        // min(100, 25, 20) = 20.
        return (float) Math.min(clampedBase, Math.min(playerRelative, consumedRelative));
    }

    static float cappedRefundTotal(double base, float existing, float added) {
        if (!Double.isFinite(base) || !Float.isFinite(existing) || !Float.isFinite(added)) {
            throw new IllegalArgumentException("combined refund inputs must be finite");
        }
        // The combined refund never exceeds the base times the STAMINA_REFUND cap, so base 100
        // with 15 + 15 returns 25.
        double cap = Math.max(0.0, base) * SpecialBookEffectChannel.STAMINA_REFUND.sharedCap();
        double sum = Math.max(0.0, existing) + Math.max(0.0, added);
        return (float) Math.min(Float.MAX_VALUE, Math.min(cap, sum));
    }

    static boolean movingAwayOrSideways(double velocityX, double velocityZ, double sourceX, double sourceZ, double targetX, double targetZ) {
        double horizontalX = targetX - sourceX;
        double horizontalZ = targetZ - sourceZ;
        // When source and target share a horizontal spot there is no direction, so both direction
        // tests return false.
        if (horizontalX * horizontalX + horizontalZ * horizontalZ < 1.0E-8) return false;
        // A non-positive dot product with the source-to-target vector covers moving away, moving
        // purely sideways and standing still.
        return velocityX * horizontalX + velocityZ * horizontalZ <= 0.0;
    }

    /** Movement away from the target; purely lateral movement does not count. */
    static boolean movingAway(double velocityX, double velocityZ, double sourceX, double sourceZ, double targetX, double targetZ) {
        double horizontalX = targetX - sourceX;
        double horizontalZ = targetZ - sourceZ;
        if (horizontalX * horizontalX + horizontalZ * horizontalZ < 1.0E-8) return false;
        return velocityX * horizontalX + velocityZ * horizontalZ < -1.0E-8;
    }

    /**
     * Compares the horizontal velocity component along the source-to-target direction,
     * scaled by 20 ticks per second, with the threshold.
     */
    static boolean approaching(
            double velocityX,
            double velocityZ,
            double sourceX,
            double sourceZ,
            double targetX,
            double targetZ,
            double threshold
    ) {
        double horizontalX = targetX - sourceX;
        double horizontalZ = targetZ - sourceZ;
        double magnitude = Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
        if (magnitude < 1.0E-4) return false;
        // The dot product over the distance projects velocity onto the unit direction, so a target
        // 3 units east with velocity x 0.25 gives 0.25 × 20 = 5, which passes a threshold of 5.
        double speed = (velocityX * horizontalX + velocityZ * horizontalZ) / magnitude * 20.0;
        return speed >= threshold;
    }

    static double attackSpeedMultiplierForDurationReduction(double durationReduction) {
        double clamped = Math.min(ATTACK_PREPARATION_CAP, Math.max(0.0, durationReduction));
        // Converts a shortened duration into an extra speed fraction: the capped reduction 0.10
        // gives 1 / 0.9 − 1 ≈ 0.111, and the clamp keeps the divisor at 0.9 or above.
        return clamped <= 0.0 ? 0.0 : 1.0 / (1.0 - clamped) - 1.0;
    }
}
