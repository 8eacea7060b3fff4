// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.api.ProtectionType;

/**
 * The danger state b7_core syncs to the client (active protections, shelter, whether to show the
 * hazard HUD); without b7_core's hazards nothing is synced: no protection, no shelter, no HUD.
 */
public final class ClientDangerState {
    private ClientDangerState() {
    }

    public static boolean hasProtection(ProtectionType type) {
        return false;
    }

    public static boolean sheltered() {
        return false;
    }

    public static boolean showHazardHud() {
        return false;
    }
}
