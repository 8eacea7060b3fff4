// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import net.minecraft.server.level.ServerPlayer;

/** Infection's effect on stamina; without b7_core's infection the factor is 1. */
public final class InfektionApi {
    private InfektionApi() {
    }

    public static float ausdauerFaktor(ServerPlayer player) {
        return 1.0f;
    }
}
