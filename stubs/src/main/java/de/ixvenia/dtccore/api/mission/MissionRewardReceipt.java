// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api.mission;

import java.util.Optional;

/** The receipt of one mission reward slot in a player's reward book. */
public record MissionRewardReceipt(String key, PhysicalState physicalState, Optional<MissionPhysicalProgress> physicalProgress) {
    public enum PhysicalState {
        NONE,
        APPLYING,
        APPLIED,
        UNCERTAIN
    }
}
