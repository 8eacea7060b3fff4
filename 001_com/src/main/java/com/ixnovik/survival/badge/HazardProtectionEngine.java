/*
 * Computes one exposure step without keeping any state. The pine forest biome is always exempt,
 * and a biome with no active profile leaves exposure unchanged. A player holding the profile's
 * required badge sees exposure decay toward zero. Without the badge, exposure holds during the
 * warning period and then rises up to the profile maximum. Callers must store Result.exposure
 * themselves.
 */
package com.ixnovik.survival.badge;

import java.util.Objects;

/** Stateless exposure step for a single player and biome. */
public final class HazardProtectionEngine {
    public enum State {
        START_AREA_NO_BADGE,
        TARGET_DISABLED,
        WARNING,
        EXPOSED,
        PROTECTED_DECAYING,
        SAFE
    }

    public record Result(
            State state,
            double exposure,
            boolean protectedByBadge,
            String reason) {
    }

    private HazardProtectionEngine() {
    }

    /** Advances the hazard exposure by elapsedTicks for the given biome and badges. */
    public static Result advance(
            HazardProfileCatalog catalog,
            String biomeId,
            BadgeStatus badges,
            double currentExposure,
            int ticksInBiome,
            int elapsedTicks) {
        Objects.requireNonNull(catalog, "catalog");
        Objects.requireNonNull(badges, "badges");
        // Rejects NaN, infinite and negative stored exposure before any arithmetic.
        if (!Double.isFinite(currentExposure) || currentExposure < 0.0) {
            throw new IllegalArgumentException("invalid current exposure");
        }
        if (ticksInBiome < 0 || elapsedTicks < 0) {
            throw new IllegalArgumentException("tick counts must be non-negative");
        }
        // Checked before the catalog lookup, so this biome is exempt even if a profile points at
        // it.
        if ("b7_biomes:pine_forest".equals(biomeId)) {
            return new Result(
                    State.START_AREA_NO_BADGE,
                    currentExposure,
                    false,
                    "pine_forest_has_no_access_hazard");
        }
        HazardProfile profile = catalog.forBiome(biomeId).orElse(null);
        if (profile == null) {
            return new Result(State.TARGET_DISABLED, currentExposure, false, "no_active_profile_for_biome");
        }
        // The badge applies at any point and skips the warning phase. For example, exposure 5.0
        // with decay 0.5 over 4 ticks gives 3.0 and PROTECTED_DECAYING; over 10 ticks it clamps to
        // 0.0 and gives SAFE.
        if (badges.has(profile.requiredBadge())) {
            double next = Math.max(
                    0.0,
                    currentExposure - profile.protectedDecayPerTick() * elapsedTicks);
            return new Result(
                    next == 0.0 ? State.SAFE : State.PROTECTED_DECAYING,
                    next,
                    true,
                    "matching_badge_only");
        }
        // With warningTicks 200, tick 199 still returns WARNING with exposure unchanged, and tick
        // 200 starts accumulating.
        if (ticksInBiome < profile.warningTicks()) {
            return new Result(State.WARNING, currentExposure, false, "data_driven_warning_phase");
        }
        // The cap also pulls down a current value already above the maximum. For example, maximum
        // 100, current 99, rate 2 over 1 tick gives 100.
        double next = Math.min(
                profile.maximumExposure(),
                currentExposure + profile.exposurePerTick() * elapsedTicks);
        return new Result(State.EXPOSED, next, false, "missing_matching_badge");
    }
}
