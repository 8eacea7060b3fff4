/*
 * Returns InfektionApi.ausdauerFaktor for a player, clamped to 0..1. It returns 1 for a null
 * player, a non-finite result, or after any failed query, which sets aus for the rest of the run.
 */
package com.ixnovik.survival.engine;

import de.ixvenia.dtccore.api.InfektionApi;

import net.minecraft.server.level.ServerPlayer;

public final class InfektionAusdauer {
    private static boolean aus;

    private InfektionAusdauer() {
    }

    public static float faktor(ServerPlayer player) {
        if (aus || player == null) {
            return 1.0f;
        }
        try {
            float faktor = InfektionApi.ausdauerFaktor(player);
            return Float.isFinite(faktor) ? Math.max(0.0f, Math.min(1.0f, faktor)) : 1.0f;
        } catch (RuntimeException | LinkageError ignored) {
            // Fehlende oder unpassende Module schalten die Abfrage dauerhaft ab.
            aus = true;
            return 1.0f;
        }
    }
}
