package com.ixnovik.survival.equipment;

/**
 * How a profile treats native protection; EquipmentTierService acts only on
 * SCALE_NATIVE_BY_QUALITY.
 */
public enum NativeProtectionPolicy { INHERIT_SAFE, SCALE_NATIVE_BY_QUALITY, OVERRIDE_EXACT_ID, NO_PHYSICAL_ARMOR }
