/*
 * Validated, immutable description of an item used for profile matching; the registry ID and every
 * tag must pass EquipmentSelector's ID check.
 */
package com.ixnovik.survival.equipment;

import java.util.Set;

/** Canonical facts about an item: registry ID, tags and semantic signature. */
public record EquipmentItemFacts(String registryId, Set<String> tags, String semanticSignature) {
    public EquipmentItemFacts {
        EquipmentSelector.validateRegistryId(registryId);
        // Set.copyOf gives an immutable snapshot and throws on a null set or null tag.
        tags = Set.copyOf(tags);
        tags.forEach(EquipmentSelector::validateRegistryId);
        // A null signature becomes empty, and any other signature is trimmed.
        semanticSignature = semanticSignature == null ? "" : semanticSignature.trim();
    }
}
