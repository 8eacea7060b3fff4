/*
 * Names a set and the slots it needs, with a trimmed non-blank id and an immutable, non-empty slot
 * set that SetBonusEvaluator relies on.
 */
package com.ixnovik.survival.equipment;

import java.util.EnumSet;
import java.util.Set;

/** Slots a set requires; a bonus applies only when all of them are filled by the same set. */
public record SetDefinition(String setId, Set<OuterEquipmentSlot> requiredSlots) {
    /**
     * Built once from every OuterEquipmentSlot value and shared by each standard definition.
     */
    private static final Set<OuterEquipmentSlot> STANDARD_SLOTS =
            Set.copyOf(EnumSet.allOf(OuterEquipmentSlot.class));

    public SetDefinition {
        if (setId == null || setId.isBlank()) {
            throw new IllegalArgumentException("setId must not be blank");
        }
        // Set ids from equipped pieces are compared against this trimmed value with equals.
        setId = setId.trim();
        requiredSlots = Set.copyOf(requiredSlots);
        if (requiredSlots.isEmpty()) {
            throw new IllegalArgumentException("a set must require at least one real slot");
        }
    }

    /** A set requiring every outer equipment slot. */
    public static SetDefinition standardFivePiece(String setId) {
        return new SetDefinition(setId, STANDARD_SLOTS);
    }
}
