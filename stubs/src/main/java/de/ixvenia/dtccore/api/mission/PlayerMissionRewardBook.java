// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api.mission;

import java.util.List;
import java.util.Optional;

/** A player's mission reward book, restored from the snapshot the progression owner keeps. */
public final class PlayerMissionRewardBook {
    private final Snapshot snapshot;

    private PlayerMissionRewardBook(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public static PlayerMissionRewardBook restore(Snapshot snapshot) {
        return new PlayerMissionRewardBook(java.util.Objects.requireNonNull(snapshot, "snapshot"));
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    /** The receipt of the slot with this key; a key the book does not hold is refused. */
    public MissionRewardReceipt receipt(String key) {
        for (Slot slot : snapshot.slots()) {
            if (slot.key().equals(key)) {
                return new MissionRewardReceipt(slot.key(), slot.physical(), Optional.ofNullable(slot.physicalProgress()));
            }
        }
        throw new IllegalArgumentException("Unknown mission reward slot " + key);
    }

    /** One reward slot; physicalProgress is null until the reward is first applied. */
    public record Slot(String key, MissionRewardReceipt.PhysicalState physical, MissionPhysicalProgress physicalProgress) {
    }

    public record Snapshot(long revision, List<Slot> slots) {
        public Snapshot {
            slots = List.copyOf(slots);
        }
    }
}
