/*
 * Holds a complete survival snapshot as an immutable record and defines how it is stored through a
 * map codec. Decoding reads sixteen scalar and status fields, adds the body injury, then runs
 * validate. validate rejects unknown schemas, non-finite values and non-positive maxima, and
 * clamps everything else into range. The compact constructor ensures that every instance holds
 * only statuses with time left, at most MAX_STATUSES of them, in an unmodifiable list. Changes go
 * through SurvivalStateEditor, which copies a state and builds a new clamped one.
 */
package com.ixnovik.survival.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;

/// Complete immutable, persisted DTC Survival state.
public record SurvivalState(
        int schemaVersion,
        float hydration,
        float maxHydration,
        float bodyTemperature,
        float environmentTemperature,
        float wetness,
        float stamina,
        float maxStamina,
        float fullness,
        float maxFullness,
        float healReserve,
        float healPerSecond,
        float radiation,
        float smell,
        int staminaRegenDelay,
        List<ActiveStatus> statuses,
        BodyInjuryState injury) {

    /**
     * Highest schema version validate accepts; validated and editor-built states are always
     * stamped with it, so any lower stored version is rewritten on load.
     */
    public static final int CURRENT_SCHEMA = 3;
    public static final int MAX_STATUSES = 32;
    /**
     * Built with the sixteen-argument constructor, so it has no statuses and BodyInjuryState.NONE;
     * its values match the codec's field defaults except schema_version, which defaults to 0.
     */
    public static final SurvivalState DEFAULT = new SurvivalState(
            CURRENT_SCHEMA,
            100.0F,
            100.0F,
            37.0F,
            20.0F,
            0.0F,
            100.0F,
            100.0F,
            100.0F,
            100.0F,
            0.0F,
            0.0F,
            0.0F,
            0.0F,
            0,
            List.of());

    /**
     * Covers every component except injury, because a RecordCodecBuilder group takes at most
     * sixteen fields; the states it decodes carry BodyInjuryState.NONE until RAW_CODEC replaces
     * it.
     */
    private static final MapCodec<SurvivalState> BASE_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.INT.optionalFieldOf("schema_version", 0).forGetter(SurvivalState::schemaVersion),
                    Codec.FLOAT.optionalFieldOf("hydration", 100.0F).forGetter(SurvivalState::hydration),
                    Codec.FLOAT.optionalFieldOf("max_hydration", 100.0F).forGetter(SurvivalState::maxHydration),
                    Codec.FLOAT.optionalFieldOf("body_temperature", 37.0F).forGetter(SurvivalState::bodyTemperature),
                    Codec.FLOAT.optionalFieldOf("environment_temperature", 20.0F)
                            .forGetter(SurvivalState::environmentTemperature),
                    Codec.FLOAT.optionalFieldOf("wetness", 0.0F).forGetter(SurvivalState::wetness),
                    Codec.FLOAT.optionalFieldOf("stamina", 100.0F).forGetter(SurvivalState::stamina),
                    Codec.FLOAT.optionalFieldOf("max_stamina", 100.0F).forGetter(SurvivalState::maxStamina),
                    Codec.FLOAT.optionalFieldOf("fullness", 100.0F).forGetter(SurvivalState::fullness),
                    Codec.FLOAT.optionalFieldOf("max_fullness", 100.0F).forGetter(SurvivalState::maxFullness),
                    Codec.FLOAT.optionalFieldOf("heal_reserve", 0.0F).forGetter(SurvivalState::healReserve),
                    Codec.FLOAT.optionalFieldOf("heal_per_second", 0.0F).forGetter(SurvivalState::healPerSecond),
                    Codec.FLOAT.optionalFieldOf("radiation", 0.0F).forGetter(SurvivalState::radiation),
                    Codec.FLOAT.optionalFieldOf("smell", 0.0F).forGetter(SurvivalState::smell),
                    Codec.INT.optionalFieldOf("stamina_regen_delay", 0)
                            .forGetter(SurvivalState::staminaRegenDelay),
                    ActiveStatus.CODEC.listOf().optionalFieldOf("statuses", List.of()).forGetter(SurvivalState::statuses)
            ).apply(instance, SurvivalState::new));

    /**
     * Both parts share one flat map: the base fields are written from the whole state, body_injury
     * sits beside them, and withInjury merges the decoded injury into the base state.
     */
    private static final MapCodec<SurvivalState> RAW_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    BASE_CODEC.forGetter(state -> state),
                    BodyInjuryState.CODEC.optionalFieldOf("body_injury", BodyInjuryState.NONE)
                            .forGetter(SurvivalState::injury)
            ).apply(instance, SurvivalState::withInjury));

    /**
     * Only decoding is checked; encoding writes the state as it is.
     */
    public static final MapCodec<SurvivalState> CODEC = RAW_CODEC.flatXmap(SurvivalState::validate, DataResult::success);

    public SurvivalState(int schemaVersion, float hydration, float maxHydration, float bodyTemperature,
            float environmentTemperature, float wetness, float stamina, float maxStamina, float fullness,
            float maxFullness, float healReserve, float healPerSecond, float radiation, float smell,
            int staminaRegenDelay, List<ActiveStatus> statuses) {
        this(schemaVersion, hydration, maxHydration, bodyTemperature, environmentTemperature, wetness, stamina,
                maxStamina, fullness, maxFullness, healReserve, healPerSecond, radiation, smell,
                staminaRegenDelay, statuses, BodyInjuryState.NONE);
    }

    public SurvivalState {
        // A null injury throws here; a null statuses list throws from the stream call below.
        Objects.requireNonNull(injury);
        // Expired entries are dropped before the cap, so of 40 entries with 10 at zero ticks, all
        // 30 live ones are kept.
        List<ActiveStatus> copied = statuses.stream()
                .filter(status -> status.remainingTicks() > 0)
                .limit(MAX_STATUSES)
                .toList();
        statuses = copied;
    }

    /**
     * The copy passes through the compact constructor again, so its statuses are filtered once
     * more.
     */
    public SurvivalState withInjury(BodyInjuryState withInjury) {
        return new SurvivalState(schemaVersion, hydration, maxHydration, bodyTemperature, environmentTemperature,
                wetness, stamina, maxStamina, fullness, maxFullness, healReserve, healPerSecond,
                radiation, smell, staminaRegenDelay, statuses, withInjury);
    }

    private static DataResult<SurvivalState> validate(SurvivalState raw) {
        // These failures reject the data outright. A missing schema_version decodes as 0, which
        // passes and is then raised to CURRENT_SCHEMA.
        if (raw.schemaVersion < 0 || raw.schemaVersion > CURRENT_SCHEMA || !raw.injury.valid()) {
            return DataResult.error(() -> "Unsupported or invalid DTC injury/state schema");
        }
        // Summing the fields gives one test: any NaN or infinite field makes the total non-finite.
        if (!Float.isFinite(raw.hydration + raw.maxHydration + raw.bodyTemperature + raw.environmentTemperature
                + raw.wetness + raw.stamina + raw.maxStamina + raw.fullness + raw.maxFullness
                + raw.healReserve + raw.healPerSecond + raw.radiation + raw.smell)) {
            return DataResult.error(() -> "Non-finite DTC survival state");
        }
        // Maxima are kept as given and bound their current values, so they must be positive.
        if (raw.maxHydration <= 0.0F || raw.maxStamina <= 0.0F || raw.maxFullness <= 0.0F) {
            return DataResult.error(() -> "DTC survival maxima must be positive");
        }
        // Stamina may exceed maxStamina by the active timed capacity bonus. With maxStamina 100
        // and a capacity status decoding to 25, a stored 130 becomes 125. Heal values and the
        // regen delay only have negatives raised to zero.
        return DataResult.success(new SurvivalState(CURRENT_SCHEMA,
                clamp(raw.hydration, 0.0F, raw.maxHydration),
                raw.maxHydration,
                clamp(raw.bodyTemperature, 20.0F, 45.0F),
                clamp(raw.environmentTemperature, -100.0F, 100.0F),
                clamp(raw.wetness, 0.0F, 1.0F),
                clamp(raw.stamina, 0.0F, TimedBonusStatus.view(raw.statuses).effectiveMaxStamina(raw.maxStamina)),
                raw.maxStamina,
                clamp(raw.fullness, 0.0F, raw.maxFullness),
                raw.maxFullness,
                Math.max(0.0F, raw.healReserve),
                Math.max(0.0F, raw.healPerSecond),
                clamp(raw.radiation, 0.0F, 100.0F),
                clamp(raw.smell, 0.0F, 100.0F),
                Math.max(0, raw.staminaRegenDelay),
                raw.statuses.stream().filter(status -> status.remainingTicks() > 0).limit(MAX_STATUSES).toList(),
                raw.injury));
    }

    public boolean hasStatus(String raw) {
        // Compares the id's namespace:path string form and also requires time left.
        return statuses.stream().anyMatch(status -> status.id().toString().equals(raw) && status.remainingTicks() > 0);
    }

    public static float clamp(float value, float min, float max) {
        // If min exceeds max the result is min, and a NaN value comes back as NaN.
        return Math.max(min, Math.min(max, value));
    }
}
