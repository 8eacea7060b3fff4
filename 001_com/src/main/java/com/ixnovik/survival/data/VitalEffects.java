/*
 * Holds one-shot vital changes as a validated record whose codec defaults every missing field to
 * zero.
 */
package com.ixnovik.survival.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// Immediate vital effects; healing values must be non-negative.
public record VitalEffects(float nourishment, float hydration, float healReserve,
                           float healPerSecond, float instantStamina) {
    public static final VitalEffects EMPTY = new VitalEffects(0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    public static final Codec<VitalEffects> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.optionalFieldOf("nourishment", 0.0F).forGetter(VitalEffects::nourishment),
            Codec.FLOAT.optionalFieldOf("hydration", 0.0F).forGetter(VitalEffects::hydration),
            Codec.FLOAT.optionalFieldOf("heal_reserve", 0.0F).forGetter(VitalEffects::healReserve),
            Codec.FLOAT.optionalFieldOf("heal_per_second", 0.0F).forGetter(VitalEffects::healPerSecond),
            Codec.FLOAT.optionalFieldOf("instant_stamina", 0.0F).forGetter(VitalEffects::instantStamina)
    ).apply(instance, VitalEffects::new));

    public VitalEffects {
        // Any NaN or infinite field makes the sum non-finite, so construction throws.
        if (!Float.isFinite(nourishment + hydration + healReserve + healPerSecond + instantStamina)) {
            throw new IllegalArgumentException("Non-finite vital effect");
        }
        // Nourishment, hydration and instantStamina may be negative; only the two heal values may
        // not.
        if (healReserve < 0.0F || healPerSecond < 0.0F) {
            throw new IllegalArgumentException("Healing values must be non-negative");
        }
    }
}
