/*
 * Caches the latest survival sync from the server and serves the HUD values smoothed between the
 * previous and current sync. accept keeps only payloads with a higher revision and records when
 * each arrived. view interpolates over 100 milliseconds from that moment. Drink progress is stored
 * separately and replaced as a whole. All methods share one lock, so reads and writes on different
 * threads see consistent pairs of previous and current.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.data.ActiveStatus;
import com.ixnovik.survival.network.DirectDrinkProgressPayload;
import com.ixnovik.survival.network.SurvivalSyncPayload;

import de.ixvenia.dtccore.client.BareFistFirstPersonRenderer;

/** Client-only cache used by HUD rendering. */
public final class ClientSurvivalState {
    /**
     * previous is the start point and current the target of the running interpolation.
     */
    private static SurvivalSyncPayload previous;
    private static SurvivalSyncPayload current;
    private static long receivedAtNanos;
    /**
     * The default drink progress is used at startup and after clear.
     */
    private static DirectDrinkProgressPayload drink = new DirectDrinkProgressPayload(0, 1, false);
    private static boolean snapStaminaDrop;

    private ClientSurvivalState() {}

    public static synchronized void accept(SurvivalSyncPayload payload) {
        // Payloads whose revision is equal to or lower than the stored one are discarded, so
        // duplicates and out-of-order syncs never roll values back.
        if (current == null || payload.revision() > current.revision()) {
            // On the first payload previous is set to the payload itself, so nothing is
            // interpolated from zero.
            previous = current == null ? payload : current;
            // Stamina drops during a light swing are shown immediately; other changes stay interpolated.
            snapStaminaDrop = payload.stamina() < previous.stamina() && BareFistFirstPersonRenderer.lightSwingActive();
            current = payload;
            receivedAtNanos = System.nanoTime();
        }
    }

    public static synchronized void acceptDrink(DirectDrinkProgressPayload payload) {
        drink = payload;
    }

    /**
     * Returns null before any sync has arrived, and callers must handle that.
     */
    public static synchronized View view() {
        if (current == null) {
            return null;
        }
        SurvivalSyncPayload from = previous == null ? current : previous;
        // Elapsed nanoseconds divided by 1e8 give a 0 to 1 fraction over 100 ms. For example, 50
        // ms after receipt gives 0.5, so hydration going from 10 to 20 reads 15.
        float progress = Math.min(1.0F, Math.max(0.0F, (System.nanoTime() - receivedAtNanos) / 1.0E8F));
        // Maximum values, statuses and injury fields come straight from current; only the gauge
        // values are interpolated.
        return new View(lerp(from.hydration(), current.hydration(), progress), current.maxHydration(),
            snapStaminaDrop ? current.stamina() : lerp(from.stamina(), current.stamina(), progress),
            current.maxStamina(), lerp(from.fullness(), current.fullness(), progress),
            current.maxFullness(), lerp(from.bodyTemperature(), current.bodyTemperature(), progress),
            lerp(from.environmentTemperature(), current.environmentTemperature(), progress),
            lerp(from.wetness(), current.wetness(), progress),
            lerp(from.healReserve(), current.healReserve(), progress),
            lerp(from.radiation(), current.radiation(), progress),
            lerp(from.smell(), current.smell(), progress),
            lerp(from.armor(), current.armor(), progress),
            lerp(from.heatProtection(), current.heatProtection(), progress),
            lerp(from.coldProtection(), current.coldProtection(), progress),
            lerp(from.weight(), current.weight(), progress),
            current.statuses(), current.injuryWorkTicks(), current.injuryTreatmentRate());
    }

    public static synchronized DirectDrinkProgressPayload drink() {
        return drink;
    }

    /**
     * Resets everything, so the next accept is treated as a first payload regardless of its
     * revision.
     */
    public static synchronized void clear() {
        previous = null;
        current = null;
        receivedAtNanos = 0L;
        snapStaminaDrop = false;
        drink = new DirectDrinkProgressPayload(0, 1, false);
    }

    private static float lerp(float from, float to, float progress) {
        return from + (to - from) * progress;
    }

    public record View(
        float hydration,
        float maxHydration,
        float stamina,
        float maxStamina,
        float fullness,
        float maxFullness,
        float bodyTemperature,
        float environmentTemperature,
        float wetness,
        float healReserve,
        float radiation,
        float smell,
        float armor,
        float heatProtection,
        float coldProtection,
        float weight,
        java.util.List<ActiveStatus> statuses,
        int injuryWorkTicks,
        int injuryTreatmentRate) {

        /** Defaults injury work ticks to 0 and the treatment rate to 1. */
        public View(
            float hydration, float maxHydration, float stamina, float maxStamina,
            float fullness, float maxFullness, float bodyTemperature,
            float environmentTemperature, float wetness, float healReserve,
            float radiation, float smell, float armor, float heatProtection,
            float coldProtection, float weight, java.util.List<ActiveStatus> statuses) {
            // Delegates with 0 injury work ticks and a treatment rate of 1.
            this(hydration, maxHydration, stamina, maxStamina, fullness, maxFullness,
                bodyTemperature, environmentTemperature, wetness, healReserve, radiation,
                smell, armor, heatProtection, coldProtection, weight, statuses, 0, 1);
        }

        public View {
            // Stores an unmodifiable copy, so later changes to the caller's list are not seen; a
            // null list or element throws.
            statuses = java.util.List.copyOf(statuses);
        }
    }
}
