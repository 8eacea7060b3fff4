// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api.mission;

import java.util.Optional;
import java.util.UUID;

/** The physical side of one mission reward: the attempt in flight while the reward is applied. */
public record MissionPhysicalProgress(Optional<Attempt> inFlight, int appliedUnits) {
    public record Attempt(UUID id, int unit) {
    }
}
