/*
 * Describes one stored stack by identity, registry id, count and weight per item. The constructor
 * trims the identity and refuses blank identities, counts below 1, and negative or non-finite
 * weights.
 */
package com.ixnovik.survival.equipment;

/** Minimal stack description used by the pure pocket rules. */
public record StoredStack(
        String stackIdentity,
        String registryId,
        int count,
        double unitWeight,
        boolean nestedContainer
) {
    public StoredStack {
        if (stackIdentity == null || stackIdentity.isBlank()) {
            throw new IllegalArgumentException("stackIdentity must not be blank");
        }
        stackIdentity = stackIdentity.trim();
        // The registry id goes through EquipmentSelector.validateRegistryId before the numeric
        // checks.
        EquipmentSelector.validateRegistryId(registryId);
        if (count < 1) {
            throw new IllegalArgumentException("count must be positive");
        }
        if (!Double.isFinite(unitWeight) || unitWeight < 0) {
            throw new IllegalArgumentException("unitWeight must be finite and non-negative");
        }
    }

    public double totalWeight() {
        // The int count is widened to double; example: 3 items at 0.25 kg each give 0.75.
        return count * unitWeight;
    }
}
