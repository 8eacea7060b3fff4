/*
 * Immutable bundle of equipment stat modifiers. Its compact constructor rejects non-finite numbers
 * and out-of-range values, so any instance that exists is within bounds.
 */
package com.ixnovik.survival.equipment;

public record EquipmentEffects(
        double coldComfort,
        double heatComfort,
        double wetnessResistance,
        double dryingRate,
        double noiseDelta,
        double staminaBurden,
        double movementMultiplier,
        int pocketSlots
) {
    /**
     * All zeros pass every check; this stands for equipment with no effect.
     */
    public static final EquipmentEffects NONE = new EquipmentEffects(0, 0, 0, 0, 0, 0, 0, 0);

    /**
     * noiseDelta and staminaBurden are only required to be finite and have no range limit.
     */
    public EquipmentEffects {
        requireFinite(coldComfort, "coldComfort");
        requireFinite(heatComfort, "heatComfort");
        requireFinite(wetnessResistance, "wetnessResistance");
        requireFinite(dryingRate, "dryingRate");
        requireFinite(noiseDelta, "noiseDelta");
        requireFinite(staminaBurden, "staminaBurden");
        requireFinite(movementMultiplier, "movementMultiplier");
        if (coldComfort < -1 || coldComfort > 1
                || heatComfort < -1 || heatComfort > 1) {
            throw new IllegalArgumentException("temperature comfort must be within [-1, 1]");
        }
        if (wetnessResistance < 0 || wetnessResistance > 1
                || dryingRate < 0 || dryingRate > 1) {
            throw new IllegalArgumentException("wetness and drying values must be within [0, 1]");
        }
        // The upper bound 0.08 caps the speed bonus at 8 percent, while penalties may reach -1.
        if (movementMultiplier < -1 || movementMultiplier > 0.08) {
            throw new IllegalArgumentException("movement bonus may not exceed 8 percent");
        }
        // This is the same 0..12 range the profile codec enforces on pocket_slots.
        if (pocketSlots < 0 || pocketSlots > 12) {
            throw new IllegalArgumentException("pocket slots must be between 0 and 12");
        }
    }

    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException(name + " must be finite");
    }
}
