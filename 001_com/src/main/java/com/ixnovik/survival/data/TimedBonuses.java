/*
 * Describes timed bonuses as one validated value with a single shared duration, which
 * TimedBonusStatus.apply turns into statuses on an editor. Both codec decoding and direct
 * construction run the compact constructor's checks.
 */
package com.ixnovik.survival.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// Optional timed capability bonuses, validated on construction.
public record TimedBonuses(float staminaCapacity, float staminaRegeneration, float heatProtection,
                           float coldProtection, float bodyTemperatureDelta, int durationTicks) {
    /**
     * Used when duration_ticks is missing and by the five-argument constructor.
     */
    public static final int DEFAULT_DURATION_TICKS = 1_200;
    /**
     * Its zero duration makes TimedBonusStatus.apply skip it entirely.
     */
    public static final TimedBonuses EMPTY = new TimedBonuses(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0);
    /**
     * Every field is optional, and duration_ticks is range-checked by the codec to the same 0 to
     * 72_000 bounds the constructor enforces.
     */
    public static final Codec<TimedBonuses> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.optionalFieldOf("stamina_capacity", 0.0F).forGetter(TimedBonuses::staminaCapacity),
            Codec.FLOAT.optionalFieldOf("stamina_regeneration", 0.0F).forGetter(TimedBonuses::staminaRegeneration),
            Codec.FLOAT.optionalFieldOf("heat_protection", 0.0F).forGetter(TimedBonuses::heatProtection),
            Codec.FLOAT.optionalFieldOf("cold_protection", 0.0F).forGetter(TimedBonuses::coldProtection),
            Codec.FLOAT.optionalFieldOf("body_temperature_delta", 0.0F).forGetter(TimedBonuses::bodyTemperatureDelta),
            Codec.intRange(0, 72_000).optionalFieldOf("duration_ticks", DEFAULT_DURATION_TICKS)
                    .forGetter(TimedBonuses::durationTicks)
    ).apply(instance, TimedBonuses::new));

    public TimedBonuses(float staminaCapacity, float staminaRegeneration, float heatProtection,
                        float coldProtection, float bodyTemperatureDelta) {
        this(staminaCapacity, staminaRegeneration, heatProtection, coldProtection,
                bodyTemperatureDelta, DEFAULT_DURATION_TICKS);
    }

    /**
     * Only bodyTemperatureDelta may be negative, because its sign picks warming or cooling.
     * Protection above 0.95 throws here, whereas view caps stored values at 0.95.
     */
    public TimedBonuses {
        // Summing catches any NaN or infinite component in one test.
        if (!Float.isFinite(staminaCapacity + staminaRegeneration + heatProtection
                + coldProtection + bodyTemperatureDelta)) {
            throw new IllegalArgumentException("Non-finite timed bonus");
        }
        if (staminaCapacity < 0.0F || staminaRegeneration < 0.0F
                || heatProtection < 0.0F || coldProtection < 0.0F) {
            throw new IllegalArgumentException("Timed capacity, regeneration and protection values must be non-negative");
        }
        if (heatProtection > 0.95F || coldProtection > 0.95F) {
            throw new IllegalArgumentException("Timed thermal protection must not exceed 0.95");
        }
        if (durationTicks < 0 || durationTicks > 72_000) {
            throw new IllegalArgumentException("Timed bonus duration must be between 0 and 72000 ticks");
        }
    }
}
