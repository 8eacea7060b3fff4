/*
 * Float arithmetic for a healing reserve, a pool of health paid back at a per-second rate. append
 * merges a new dose so the combined reserve drains over the sum of both durations, and second
 * takes one pulse from a pool. The two helpers clamp a pulse to the missing health and decide
 * whether a water charge can be made. Rates below 0.05 always count as 0.05.
 */
package com.ixnovik.survival.engine;

public final class HealingReserveRules {
    private static final float LEGACY_MINIMUM_RATE = 0.05F;

    private HealingReserveRules() {
    }

    public static Pool append(float reserve, float rate,
            float addedReserve, float addedRate) {
        Pool existing = new Pool(reserve, rate);
        // Built only so the Pool constructor rejects a non-finite or negative dose before any
        // arithmetic.
        new Pool(addedReserve, addedRate);
        if (addedReserve == 0.0F) {
            return existing;
        }
        if (reserve == 0.0F) {
            return new Pool(addedReserve, effectiveRate(addedRate));
        }
        double exactReserve = (double) reserve + addedReserve;
        if (exactReserve > Float.MAX_VALUE) {
            throw new IllegalArgumentException("Healing reserve overflow");
        }
        float resultReserve = (float) exactReserve;
        if (resultReserve > exactReserve) {
            resultReserve = Math.nextDown(resultReserve);
        }
        // A dose too small to change the float sum is rejected instead of being silently lost.
        if (resultReserve <= reserve) {
            throw new IllegalArgumentException("Healing dose is not representable");
        }
        // Example: reserve 4 at rate 1 lasts 4 s and a dose of 2 at rate 0.5 lasts 4 s, so 6 over
        // 8 s gives 0.75, rounded down and floored at 0.05.
        double exactSeconds = reserve / (double) effectiveRate(rate)
                + addedReserve / (double) effectiveRate(addedRate);
        float resultRate = (float) (resultReserve / exactSeconds);
        if (resultRate > resultReserve / exactSeconds) {
            resultRate = Math.nextDown(resultRate);
        }
        return new Pool(resultReserve, Math.max(
                LEGACY_MINIMUM_RATE, resultRate));
    }

    public static Pulse second(float reserve, float rate) {
        new Pool(reserve, rate);
        if (reserve == 0.0F) {
            return new Pulse(new Pool(0.0F, 0.0F), 0.0F);
        }
        float representableRate = effectiveRate(rate);
        // Example: reserve 3 at rate 1 heals 1 and leaves 2 at rate 1; reserve 0.5 heals 0.5 and
        // leaves 0 at rate 0, which ends the pool.
        float maximumHeal = Math.min(reserve, representableRate);
        float remaining = (float) Math.max(0.0D,
                (double) reserve - maximumHeal);
        // If the heal is too small to lower a large float reserve, the reserve is forced one step
        // down so every pulse shrinks it, and the heal is then capped to the real drop.
        if (remaining >= reserve) {
            remaining = Math.nextDown(reserve);
        }
        maximumHeal = (float) Math.min(maximumHeal,
                (double) reserve - remaining);
        return new Pulse(new Pool(remaining, remaining == 0.0F
                ? 0.0F : representableRate), maximumHeal);
    }

    static float requestedHealth(float maximumHeal, float health,
            float maximumHealth) {
        if (!Float.isFinite(maximumHeal) || maximumHeal <= 0.0F
                || !Float.isFinite(health)
                || !Float.isFinite(maximumHealth)
                || health <= 0.0F || maximumHealth <= health) {
            return 0.0F;
        }
        // Capped at the missing health and rounded down; 0 also when adding it would not change
        // the float health.
        double pendingDeficit = (double) maximumHealth - health;
        float requested = (float) Math.min(maximumHeal, pendingDeficit);
        if (requested > pendingDeficit) {
            requested = Math.nextDown(requested);
        }
        return health + requested > health ? requested : 0.0F;
    }

    static float representableWaterRequest(
            float waterBeforePulse, float requestedHeal, int measuredRank) {
        if (!Float.isFinite(waterBeforePulse)
                || waterBeforePulse < 0.0F
                || !Float.isFinite(requestedHeal)
                || requestedHeal <= 0.0F) {
            return 0.0F;
        }
        // With positive hydration the request stands only if prepaidWater actually lowers the
        // water, otherwise the heal is dropped; at zero hydration it stands as is.
        if (waterBeforePulse == 0.0F || SteadyHealingRules.prepaidWater(
                waterBeforePulse, requestedHeal, measuredRank)
                < waterBeforePulse) {
            return requestedHeal;
        }
        return 0.0F;
    }

    private static float effectiveRate(float rate) {
        return Math.max(LEGACY_MINIMUM_RATE, rate);
    }

    /**
     * Every pool, including those built only for validation, must be finite and non-negative.
     */
    public record Pool(float reserve, float perSecond) {
        public Pool {
            if (!Float.isFinite(reserve) || !Float.isFinite(perSecond)
                    || reserve < 0.0F || perSecond < 0.0F) {
                throw new IllegalArgumentException("Invalid healing reserve");
            }
        }
    }

    public record Pulse(Pool remaining, float maximumHeal) {
    }
}
