package com.ixnovik.survival.api;

import net.minecraft.resources.Identifier;

/** Read-only view of a player's environment and body state. */
public record EnvironmentSnapshot(
        Identifier biome,
        float ambientCelsius,
        float bodyCelsius,
        float wetness,
        boolean sheltered,
        boolean inWater,
        float heatStress,
        float coldStress,
        float radiationRate) {}
