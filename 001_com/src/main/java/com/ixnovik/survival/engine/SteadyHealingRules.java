/*
 * Pure arithmetic for Steady Healing: a heal rate per rank, a test for when low fullness or
 * hydration blocks healing, the heal size for one pulse, and the hydration that heal costs after
 * the Measured Needs discount. The service passes the result of requestedHealth into prepaidWater.
 */
package com.ixnovik.survival.engine;

/** Pure Steady Healing schedule and water pre-pay rules. */
final class SteadyHealingRules {
    private SteadyHealingRules() {
    }

    /**
     * Ranks outside 1..5, rank 0 included, give no heal rate.
     */
    static double pointsPerSecond(int rank) {
        return switch (rank) {
            case 1 -> 0.011;
            case 2 -> 0.022;
            case 3 -> 0.050;
            case 4 -> 0.100;
            case 5 -> 0.160;
            default -> 0.0;
        };
    }

    /**
     * Non-finite values and a non-positive maximum always count as blocked. Otherwise the ratio is
     * compared with 4% when the flag is set and with 2% when it is not.
     */
    static boolean needsBlocked(float value, float maximum, boolean gameruleRate) {
        return !Float.isFinite(value) || !Float.isFinite(maximum) || maximum <= 0.0F
                || (double) value / maximum <= (gameruleRate ? 0.04 : 0.02);
    }

    static float requestedHealth(int rank, float health, float maxHealth) {
        return requestedHealth(rank, health, maxHealth, 0);
    }

    static float requestedHealth(int rank, float health, float maxHealth, int partyRank) {
        if (!Float.isFinite(health) || !Float.isFinite(maxHealth) || health <= 0.0F || maxHealth <= health) {
            return 0.0F;
        }
        double party = partyRank >= 1 && partyRank <= 5 ? 0.5 : 0.0;
        // Example: rank 3 with team rank 2 gives (0.050 + 0.5) / 5 = 0.11, capped at the missing
        // health.
        float suggested = (float) Math.min((double) maxHealth - health, (pointsPerSecond(rank) + party) / 5.0);
        float forwardProduct = health + suggested;
        // Returns zero when the float addition cannot raise health, for instance when a tiny
        // amount is lost to rounding.
        return forwardProduct > health ? suggested : 0.0F;
    }

    static double waterPerNativeHealth(int rank) {
        int normalized = rank >= 0 && rank <= 5 ? rank : 0;
        // Each rank removes 5% of the cost. Rank 2 costs 0.3 × 0.9 = 0.27 water per health point,
        // and ranks outside 0..5 are treated as rank 0.
        return 0.300 * (1.0 - normalized * 0.05);
    }

    static float prepaidWater(float currentWater, float requestedHealth, int rank) {
        if (!Float.isFinite(currentWater) || currentWater < 0.0F
                || !Float.isFinite(requestedHealth) || requestedHealth <= 0.0F) {
            return currentWater;
        }
        double replacement = requestedHealth * waterPerNativeHealth(rank);
        return (float) Math.max(0.0, (double) currentWater - replacement);
    }
}
