/*
 * Describes a climate underlayer item by registry id, climate slot, material family and quality,
 * all checked at construction. The protection accessors return constants, so no definition can
 * give physical armor or use armor durability.
 */
package com.ixnovik.survival.equipment;

import java.util.Objects;

/** Climate/support facts only; it does not describe armor plating or physical defense. */
public record UnderlayerDefinition(
        String registryId,
        ClimateSlot slot,
        ClimateMaterialFamily materialFamily,
        EquipmentQuality quality
) {
    public UnderlayerDefinition {
        // The registry id is checked first, before the null checks on the other components.
        EquipmentSelector.validateRegistryId(registryId);
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(materialFamily, "materialFamily");
        Objects.requireNonNull(quality, "quality");
    }

    /** Always no physical armor, whatever the definition's data. */
    public NativeProtectionPolicy protectionPolicy() {
        return NativeProtectionPolicy.NO_PHYSICAL_ARMOR;
    }

    /**
     * A constant zero, matching the NO_PHYSICAL_ARMOR policy above.
     */
    public int physicalArmor() {
        return 0;
    }

    public boolean usesArmorDurability() {
        return false;
    }
}
