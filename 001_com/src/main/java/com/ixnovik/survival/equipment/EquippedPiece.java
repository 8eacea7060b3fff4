/*
 * Immutable description of one worn piece, checking its registry id, a non-blank trimmed set id,
 * and non-null slot and quality.
 */
package com.ixnovik.survival.equipment;

import java.util.Objects;

public record EquippedPiece(
        String registryId,
        String setId,
        OuterEquipmentSlot slot,
        EquipmentQuality quality
) {
    public EquippedPiece {
        EquipmentSelector.validateRegistryId(registryId);
        if (setId == null || setId.isBlank()) {
            throw new IllegalArgumentException("setId must not be blank");
        }
        // Trimmed after the blank check, so padded set ids compare equal to unpadded ones.
        setId = setId.trim();
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(quality, "quality");
    }
}
