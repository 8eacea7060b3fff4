/*
 * Totals of a player's worn protection, built by ArmorComputation after clamping each sum: the
 * physical share of damage taken off, carried weight, heat, cold and wetness protection, drying
 * rate, stamina efficiency, pocket slots, noise reduction, fall protection, the stamina saved on
 * tool use, and the movement multiplier.
 */
package com.ixnovik.survival.api;

/** What a player's armor and worn gear protect against, for integrations and the engine. */
public record ArmorProtection(
        float physical,
        float weight,
        float heatProtection,
        float coldProtection,
        float wetnessProtection,
        float dryingRate,
        float staminaEfficiency,
        float pocketSlots,
        float noiseReduction,
        float fallProtection,
        float toolStaminaEfficiency,
        float movementMultiplier) {}
