/*
 * Ranks water quality and gives the result of each treatment: boiling turns any untreated state
 * into BOILED, filtering turns untreated or BOILED water into FILTERED, and other treated states
 * stay as they are.
 */
package com.ixnovik.survival.data;

public enum WaterQuality {
    NATURAL, STAGNANT, HEAVILY_CONTAMINATED, BOILED, FILTERED, CLEAN;

    public WaterQuality boiledStep() {
        return switch (this) {
            case NATURAL, STAGNANT, HEAVILY_CONTAMINATED -> BOILED;
            case BOILED, FILTERED, CLEAN -> this;
        };
    }

    public WaterQuality filteredStep() {
        return switch (this) {
            case NATURAL, STAGNANT, HEAVILY_CONTAMINATED, BOILED -> FILTERED;
            case FILTERED, CLEAN -> this;
        };
    }
}
