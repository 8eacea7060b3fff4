// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.api.ProtectionType;

import java.util.EnumSet;
import java.util.Set;

/** The danger state b7_core syncs to the client: active protections, shelter and whether to show the hazard HUD. */
public final class ClientDangerState {
    private static final Set<ProtectionType> PROTECTIONS = EnumSet.noneOf(ProtectionType.class);
    private static boolean sheltered;
    private static boolean hazardHud;

    private ClientDangerState() {
    }

    /** Takes a synced state. */
    public static synchronized void update(Set<ProtectionType> protections, boolean shelteredNow, boolean showHazardHud) {
        PROTECTIONS.clear();
        PROTECTIONS.addAll(protections);
        sheltered = shelteredNow;
        hazardHud = showHazardHud;
    }

    public static synchronized boolean hasProtection(ProtectionType type) {
        return PROTECTIONS.contains(type);
    }

    public static synchronized boolean sheltered() {
        return sheltered;
    }

    public static synchronized boolean showHazardHud() {
        return hazardHud;
    }
}
