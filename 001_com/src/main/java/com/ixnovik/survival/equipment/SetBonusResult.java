/*
 * Records a set bonus outcome and refuses inconsistent ones: an active bonus needs a level and no
 * missing slots, and an inactive one must have no level.
 */
package com.ixnovik.survival.equipment;

import java.util.Optional;
import java.util.Set;

public record SetBonusResult(
        boolean active,
        Optional<EquipmentQuality> level,
        Set<OuterEquipmentSlot> missingSlots,
        String reason
) {
    public SetBonusResult {
        // A null Optional is replaced by an empty one before the checks run.
        level = Optional.ofNullable(level).orElseGet(Optional::empty);
        // Copied so callers cannot change the missing slots afterward; a null set or element
        // throws.
        missingSlots = Set.copyOf(missingSlots);
        if (active && (level.isEmpty() || !missingSlots.isEmpty())) {
            throw new IllegalArgumentException("an active bonus needs a level and no missing slots");
        }
        if (!active && level.isPresent()) {
            throw new IllegalArgumentException("inactive bonus cannot have a level");
        }
    }
}
