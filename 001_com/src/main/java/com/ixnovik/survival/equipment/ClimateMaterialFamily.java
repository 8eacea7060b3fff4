/*
 * Each constant fixes six climate coefficients for one underlayer material, and effectsAt turns
 * them into an EquipmentEffects for a given quality. Comfort, wetness resistance and drying rate
 * grow with quality and are then clamped to the ranges the EquipmentEffects constructor checks, so
 * no quality level can make that constructor throw. Weight passes through unscaled.
 */
package com.ixnovik.survival.equipment;

public enum ClimateMaterialFamily {
    IMPROVISED("improvised", 0.10, 0.05, 0.10, 0.15, 0.85, 0.10),
    WOOL_MULTILAYER("wool_multilayer", 0.55, -0.20, 0.20, 0.20, 0.55, 0.35),
    VENTILATED("ventilated", 0.05, 0.55, 0.10, 0.70, 0.20, 0.10),
    MULTIZONE("multizone", 0.35, 0.35, 0.40, 0.50, 0.30, 0.25);

    private final String id;
    private final double coldComfort;
    private final double heatComfort;
    private final double wetnessResistance;
    private final double dryingRate;
    private final double waterAbsorption;
    private final double weight;

    ClimateMaterialFamily(String id, double coldComfort, double heatComfort, double wetnessResistance, double dryingRate, double waterAbsorption, double weight) {
        this.id = id;
        this.coldComfort = coldComfort;
        this.heatComfort = heatComfort;
        this.wetnessResistance = wetnessResistance;
        this.dryingRate = dryingRate;
        this.waterAbsorption = waterAbsorption;
        this.weight = weight;
    }

    public String id() {
        return id;
    }

    public double coldComfort() {
        return coldComfort;
    }

    public double heatComfort() {
        return heatComfort;
    }

    public double wetnessResistance() {
        return wetnessResistance;
    }

    public double dryingRate() {
        return dryingRate;
    }

    public double waterAbsorption() {
        return waterAbsorption;
    }

    public double weight() {
        return weight;
    }

    public EquipmentEffects effectsAt(EquipmentQuality quality) {
        // Each level above 1 adds 4 percent: level 1 gives 1.0 and level 6 gives 1.20. At level 6,
        // WOOL_MULTILAYER cold comfort 0.55 becomes 0.66 and its heat comfort -0.20 becomes -0.24.
        double qualityFactor = 1.0 + ((quality.level() - 1) * 0.04);
        // Weight fills the stamina burden slot, while noise, movement and pockets are always zero
        // for a material family.
        return new EquipmentEffects(
            clamp(coldComfort * qualityFactor),
                clamp(heatComfort * qualityFactor),
                clamp01(wetnessResistance * qualityFactor),
                clamp01(dryingRate * qualityFactor),
                0.0, weight, 0.0, 0
        );
    }

    private static double clamp(double value) {
        return Math.max(-1.0, Math.min(1.0, value));
    }

    /**
     * Wetness and drying may not go negative, unlike comfort, which can be negative as wool heat
     * comfort shows.
     */
    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
