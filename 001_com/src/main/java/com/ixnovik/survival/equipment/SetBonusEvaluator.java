/*
 * Decides whether a set bonus is active for the equipped pieces and at which quality. Only pieces
 * whose slot is required and whose set id matches count. A second such piece for the same slot
 * ends evaluation at once, and any required slot left unfilled makes the bonus inactive. A
 * complete set takes the lowest quality among its pieces.
 */
package com.ixnovik.survival.equipment;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

public final class SetBonusEvaluator {
    private SetBonusEvaluator() {
    }

    public static SetBonusResult evaluate(SetDefinition definition, Collection<EquippedPiece> equipped) {
        EnumMap<OuterEquipmentSlot, EquippedPiece> required = new EnumMap<>(OuterEquipmentSlot.class);
        for (EquippedPiece piece : equipped) {
            if (definition.requiredSlots().contains(piece.slot()) && definition.setId().equals(piece.setId())) {
                if (required.putIfAbsent(piece.slot(), piece) != null) {
                    // This result lists every required slot as missing, not only the duplicated
                    // one.
                    return new SetBonusResult(false, Optional.empty(), definition.requiredSlots(),
                            "duplicate_required_slot:" + piece.slot());
                }
            }
        }
        // EnumSet.copyOf needs a non-empty collection here, which SetDefinition guarantees.
        EnumSet<OuterEquipmentSlot> missing = EnumSet.copyOf(definition.requiredSlots());
        missing.removeAll(required.keySet());
        if (!missing.isEmpty()) {
            return new SetBonusResult(false, Optional.empty(), missing, "incomplete_or_mixed_set");
        }
        // Example: pieces at levels 4, 2 and 5 give the level-2 quality; orElseThrow cannot fail
        // because at least one slot is required and none is missing.
        EquipmentQuality minimum = required.values().stream()
                .map(EquippedPiece::quality)
                .min(Comparator.comparingInt(EquipmentQuality::level))
                .orElseThrow();
        return new SetBonusResult(true, Optional.of(minimum), Set.of(), "complete_minimum_quality");
    }
}
