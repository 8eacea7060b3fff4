/*
 * Lists the five supplemental slots, each either the outer gloves slot or one climate layer, and
 * each paired with the vanilla EquipmentSlot used when resolving profiles. Constant order is the
 * storage order in SupplementalEquipmentData, so reordering the constants changes which stack each
 * index holds.
 */
package com.ixnovik.survival.equipment;

import net.minecraft.world.entity.EquipmentSlot;

import org.jspecify.annotations.Nullable;

/** Gloves plus the four climate layers. */
public enum SupplementalEquipmentSlot {
    /**
     * Exactly one of the first two arguments is non-null for each constant, which is what
     * isClimate relies on.
     */
    GLOVES(OuterEquipmentSlot.GLOVES, null, EquipmentSlot.MAINHAND),
    HAT_LINER(null, ClimateSlot.HAT_LINER, EquipmentSlot.HEAD),
    BASE_LAYER(null, ClimateSlot.BASE_LAYER, EquipmentSlot.CHEST),
    GLOVE_LINER(null, ClimateSlot.GLOVE_LINER, EquipmentSlot.MAINHAND),
    SOCKS(null, ClimateSlot.SOCKS, EquipmentSlot.FEET);

    private final @Nullable OuterEquipmentSlot outerSlot;
    private final @Nullable ClimateSlot climateSlot;
    private final EquipmentSlot signatureSlot;

    SupplementalEquipmentSlot(
            @Nullable OuterEquipmentSlot outerSlot,
            @Nullable ClimateSlot climateSlot,
            EquipmentSlot signatureSlot
    ) {
        this.outerSlot = outerSlot;
        this.climateSlot = climateSlot;
        this.signatureSlot = signatureSlot;
    }

    /**
     * True for every constant except GLOVES.
     */
    public boolean isClimate() {
        return this.climateSlot != null;
    }

    public @Nullable OuterEquipmentSlot outerSlot() {
        return this.outerSlot;
    }

    public @Nullable ClimateSlot climateSlot() {
        return this.climateSlot;
    }

    /**
     * Package-private, since only rule resolution inside this package needs it.
     */
    EquipmentSlot signatureSlot() {
        return this.signatureSlot;
    }
}
