/*
 * Runs the hazard for one player each server tick. It reads the player's stored exposure
 * attachment and advances only the target tied to the current biome through the engine. Exposure
 * for every other active target decays. The attachment is written back only when it changed. The
 * resulting View is cached by UUID for view(), and forget and clear drop only cached views, not
 * the stored attachment data.
 */
package com.ixnovik.survival.badge;

import com.ixnovik.survival.registry.ModAttachments;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Server-side hazard exposure tracking plus a per-player view snapshot. */
public final class HazardRuntime {
    public record View(
            Optional<BadgeType> hazard,
            HazardProtectionEngine.State state,
            float exposure,
            boolean protectedByBadge) {
        public static final View NONE = new View(
                Optional.empty(),
                HazardProtectionEngine.State.TARGET_DISABLED,
                0.0f,
                false);

        /**
         * A null hazard is normalised to empty. Exposure must be finite and non-negative, so every
         * value passed in from stored data must satisfy this too.
         */
        public View {
            hazard = hazard == null ? Optional.empty() : hazard;
            if (!Float.isFinite(exposure) || exposure < 0.0f) {
                throw new IllegalArgumentException("invalid visible exposure");
            }
        }

        /**
         * Returns 0 while the badge protects, even if exposure is still decaying above zero.
         */
        public float harmfulExposure() {
            return protectedByBadge ? 0.0f : exposure;
        }
    }

    private static final Map<UUID, View> VIEWS = new ConcurrentHashMap<>();

    private HazardRuntime() {
    }

    public static View tick(ServerPlayer player, String biomeId, BadgeStatus badges) {
        HazardProfileCatalog catalog = HazardProfileManager.current();
        HazardExposureData data =
                player.getData(ModAttachments.HAZARD_EXPOSURE.get());
        // Leaving the biome resets the counter to 1, so the warning phase restarts on every entry.
        int ticksInBiome = biomeId.equals(data.activeBiomeId())
                ? saturatedIncrement(data.ticksInActiveBiome())
                : 1;
        // A mutable copy indexed by target.bitIndex(); set() needs an entry at every such index.
        ArrayList<Float> exposure = new ArrayList<>(data.exposures());
        Optional<BadgeType> currentHazard = BadgeType.forBiome(biomeId);
        // This default is shown when no target gets advanced below, for example in a biome without
        // an active profile.
        HazardProtectionEngine.State visibleState = "b7_biomes:pine_forest".equals(biomeId)
                ? HazardProtectionEngine.State.START_AREA_NO_BADGE
                : HazardProtectionEngine.State.TARGET_DISABLED;
        boolean visibleProtection = false;
        double visibleExposure = 0.0;

        for (BadgeType target : BadgeType.ordered()) {
            float previous = data.exposure(target);
            HazardProfile profile = catalog.profile(target).orElse(null);
            // Only the current biome's target is advanced, by exactly one tick; the engine repeats
            // the biome lookup itself.
            if (currentHazard.orElse(null) == target && profile != null) {
                HazardProtectionEngine.Result result = HazardProtectionEngine.advance(
                        catalog,
                        biomeId,
                        badges,
                        previous,
                        ticksInBiome,
                        1);
                exposure.set(target.bitIndex(), (float) result.exposure());
                visibleState = result.state();
                visibleProtection = result.protectedByBadge();
                visibleExposure = result.exposure();
            } else if (profile != null && previous > 0.0f) {
                exposure.set(
                        target.bitIndex(),
                        (float) Math.max(0.0, previous - profile.protectedDecayPerTick()));
            }
        }

        // The tick count is stored as 0 in biomes without a hazard target; the biome id is still
        // stored, so staying there yields 1 on the next tick.
        HazardExposureData updated = new HazardExposureData(
                1,
                exposure,
                biomeId,
                currentHazard.isPresent() ? ticksInBiome : 0);
        // Writing only on a change avoids rewriting the attachment on every tick; this relies on
        // the record's equality.
        if (!updated.equals(data)) {
            player.setData(ModAttachments.HAZARD_EXPOSURE.get(), updated);
        }
        View view = new View(currentHazard, visibleState, (float) visibleExposure, visibleProtection);
        VIEWS.put(player.getUUID(), view);
        return view;
    }

    public static View view(ServerPlayer player) {
        return VIEWS.getOrDefault(player.getUUID(), View.NONE);
    }

    public static void forget(UUID playerId) {
        VIEWS.remove(playerId);
    }

    public static void clear() {
        VIEWS.clear();
    }

    /**
     * Caps at Integer.MAX_VALUE instead of wrapping to a negative value, which the engine would
     * reject.
     */
    private static int saturatedIncrement(int value) {
        return value == Integer.MAX_VALUE ? value : value + 1;
    }
}
