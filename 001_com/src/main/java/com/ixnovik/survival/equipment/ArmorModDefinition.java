/*
 * Validates and normalizes the policy for one armor mod before the record exists. The id must pass
 * the shared registry-id check, category and quality mode must be non-null, the quality mode must
 * be scaling or binary, and the allowed slots become an unmodifiable, non-empty set.
 */
package com.ixnovik.survival.equipment;

import java.util.Objects;
import java.util.Set;

/** Immutable policy for one armor mod. */
public record ArmorModDefinition(String registryId, ModCategory category, QualityMode qualityMode,
        Set<OuterEquipmentSlot> allowedSlots) {
    public ArmorModDefinition(String registryId, ModCategory category, QualityMode qualityMode,
            Set<OuterEquipmentSlot> allowedSlots) {
        EquipmentSelector.validateRegistryId(registryId);
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(qualityMode, "qualityMode");
        // Set.copyOf throws on a null set or a null element and collapses duplicates. The
        // emptiness check is done on this copy.
        Set<OuterEquipmentSlot> normalizedSlots = Set.copyOf(allowedSlots);
        if (qualityMode != QualityMode.PERSISTED_Q1_TO_Q6 && qualityMode != QualityMode.BINARY) {
            throw new IllegalArgumentException("armor mods must be scaling or binary");
        }
        if (normalizedSlots.isEmpty()) {
            throw new IllegalArgumentException("armor mod must allow a slot");
        }
        this.registryId = registryId;
        this.category = category;
        this.qualityMode = qualityMode;
        this.allowedSlots = normalizedSlots;
    }
}
