/*
 * Identifies one equipment stack by a non-blank, trimmed identity string plus a validated registry
 * ID and a quality.
 */
package com.ixnovik.survival.equipment;

import java.util.Objects;

public record EquipmentStackReference(
        String stackIdentity,
        String registryId,
        EquipmentQuality quality) {

    public EquipmentStackReference {
        if (stackIdentity == null || stackIdentity.isBlank()) {
            throw new IllegalArgumentException("stackIdentity must not be blank");
        }
        // The blank check runs on the raw value before trimming; the registry ID is validated as
        // given, untrimmed.
        stackIdentity = stackIdentity.trim();
        EquipmentSelector.validateRegistryId(registryId);
        Objects.requireNonNull(quality, "quality");
    }
}
