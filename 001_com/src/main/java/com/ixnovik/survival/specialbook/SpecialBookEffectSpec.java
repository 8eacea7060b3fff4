/*
 * Defines the validated, immutable set of numeric parameters behind one Special Book effect kind.
 * Every entry point (the map constructor, the scalar bridge and the `of` factory) ends in the
 * canonical constructor. That constructor bounds-checks each parameter, freezes a private EnumMap
 * copy, and then requires the kind's channel contribution to be present, positive and within the
 * channel's shared cap. Readers then take values through `value`, `whole` and the typed accessors,
 * where an absent parameter reads as zero.
 */
package com.ixnovik.survival.specialbook;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Per-kind unit contract for a Special Book.  Flat scalars ({@code value},
 * {@code percent}, ...) are fixed channel-specific contribution slots.  Named numeric parameters are
 * validated separately; the old independent scalar constructor remains as a compatibility bridge.
 * Durations are stored in ticks and also exposed in seconds.
 */
public record SpecialBookEffectSpec(
        SpecialBookEffectKind kind,
        Map<SpecialBookEffectParameter, Double> parameters) {
    /**
     * Applies to every whole-number parameter, not only timings. At the 20-ticks-per-second rate
     * used by the seconds accessors, 12000 is 600 seconds. 12000 passes and 12001 is rejected.
     */
    private static final int MAX_TIMING_TICKS = 12_000; // ten minutes

    public SpecialBookEffectSpec(SpecialBookEffectKind kind, Map<SpecialBookEffectParameter, Double> parameters) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(parameters, "parameters");
        // Copying into a fresh EnumMap means later changes to the caller's map cannot reach the
        // record. Entries are also kept in enum order.
        var validated = new EnumMap<SpecialBookEffectParameter, Double>(SpecialBookEffectParameter.class);
        for (var entry : parameters.entrySet()) {
            var parameter = Objects.requireNonNull(entry.getKey(), "parameter");
            var value = Objects.requireNonNull(entry.getValue(), "parameter value").doubleValue();
            validateParameter(parameter, value);
            validated.put(parameter, value);
        }
        var immutable = Collections.unmodifiableMap(validated);
        // This runs only after every entry has passed its own bounds check, so the cap check sees
        // finite, non-negative values.
        validateContribution(kind, immutable);
        this.kind = kind;
        this.parameters = immutable;
    }

    /** Compatibility bridge for the scalar constructor form. */
    public SpecialBookEffectSpec(SpecialBookEffectKind kind, double value, double distanceBlocks,
                                 int preparationTicks, int sequenceHits, int cooldownTicks) {
        // Always stores DAMAGE_BONUS and COOLDOWN_TICKS, even when they are zero. The contribution
        // check still rejects a zero contribution.
        this(kind, legacyParameters(value, distanceBlocks, preparationTicks, sequenceHits, cooldownTicks));
    }

    public static SpecialBookEffectSpec of(SpecialBookEffectKind kind, Value... values) {
        var parameters = new EnumMap<SpecialBookEffectParameter, Double>(SpecialBookEffectParameter.class);
        for (var entry : values) {
            Objects.requireNonNull(entry, "value");
            // The map constructor cannot see duplicates, so this is the only place they are
            // caught. The first repeated parameter fails instead of silently replacing the earlier
            // value.
            if (parameters.put(entry.parameter(), entry.value()) != null) {
                throw new IllegalArgumentException("duplicate special-book parameter " + entry.parameter());
            }
        }
        return new SpecialBookEffectSpec(kind, parameters);
    }

    public static Value value(SpecialBookEffectParameter parameter, double value) {
        return new Value(parameter, value);
    }

    public SpecialBookEffectChannel channel() {
        return kind.channel();
    }

    public boolean has(SpecialBookEffectParameter parameter) {
        return parameters.containsKey(parameter);
    }

    public double value(SpecialBookEffectParameter parameter) {
        // An absent parameter and an explicit zero both read as 0.0. Use `has` to tell them apart.
        return parameters.getOrDefault(parameter, 0.0D);
    }

    public int whole(SpecialBookEffectParameter parameter) {
        if (!parameter.wholeNumber()) throw new IllegalArgumentException(parameter + " is not a whole-number parameter");
        // Rounding is exact here because validation already rejected fractional values for
        // whole-number parameters. The guard only catches callers asking for a fractional
        // parameter as an int.
        return (int) Math.round(value(parameter));
    }

    public double contribution() {
        // Falls back to DISTANCE_BLOCKS when the channel names no contribution parameter. This
        // mirrors the rule in validateContribution, so a constructed spec always yields a positive
        // contribution.
        return channel().contributionParameter().map(this::value)
                .orElseGet(() -> value(SpecialBookEffectParameter.DISTANCE_BLOCKS));
    }

    /** Contribution as the nearest whole percent. */
    public int percent() { return (int) Math.round(contribution() * 100.0D); }

    public double damageBonus() { return value(SpecialBookEffectParameter.DAMAGE_BONUS); }
    public double distanceBlocks() { return value(SpecialBookEffectParameter.DISTANCE_BLOCKS); }
    public int preparationTicks() { return whole(SpecialBookEffectParameter.PREPARATION_TICKS); }
    public int sequenceHits() { return whole(SpecialBookEffectParameter.SEQUENCE_HITS); }
    public int cooldownTicks() { return whole(SpecialBookEffectParameter.COOLDOWN_TICKS); }
    /**
     * For example, 30 ticks gives 1.5 seconds. Calling this when the parameter is absent returns
     * 0.0.
     */
    public double preparationSeconds() { return preparationTicks() / 20.0D; }
    public double cooldownSeconds() { return cooldownTicks() / 20.0D; }

    private static Map<SpecialBookEffectParameter, Double> legacyParameters(double value, double distanceBlocks,
            int preparationTicks, int sequenceHits, int cooldownTicks) {
        var parameters = new EnumMap<SpecialBookEffectParameter, Double>(SpecialBookEffectParameter.class);
        parameters.put(SpecialBookEffectParameter.DAMAGE_BONUS, value);
        // Distance, preparation and sequence values of zero or less are left out. `has` then
        // reports false for them rather than storing a zero.
        if (distanceBlocks > 0.0D) parameters.put(SpecialBookEffectParameter.DISTANCE_BLOCKS, distanceBlocks);
        if (preparationTicks > 0) parameters.put(SpecialBookEffectParameter.PREPARATION_TICKS, (double) preparationTicks);
        if (sequenceHits > 0) parameters.put(SpecialBookEffectParameter.SEQUENCE_HITS, (double) sequenceHits);
        parameters.put(SpecialBookEffectParameter.COOLDOWN_TICKS, (double) cooldownTicks);
        return parameters;
    }

    private static void validateContribution(SpecialBookEffectKind kind, Map<SpecialBookEffectParameter, Double> p) {
        var channel = kind.channel();
        // A null here means the contribution parameter was never supplied. It is reported with the
        // same error as a zero or over-cap value.
        var value = p.get(channel.contributionParameter().orElse(SpecialBookEffectParameter.DISTANCE_BLOCKS));
        if (value == null || value <= 0.0D || value > channel.sharedCap()) {
            throw new IllegalArgumentException("missing or over-cap " + channel + " contribution for "
                    + kind + " (cap " + channel.sharedCap() + ")");
        }
    }

    private static void validateParameter(SpecialBookEffectParameter parameter, double value) {
        // NaN, infinities and negatives are rejected for every parameter before any per-parameter
        // cap applies.
        if (!Double.isFinite(value) || value < 0.0D) {
            throw new IllegalArgumentException("invalid special-book parameter " + parameter);
        }
        // Math.rint leaves whole numbers unchanged. A value such as 2.5 differs from its rint and
        // is rejected.
        if (parameter.wholeNumber() && (value != Math.rint(value) || value > MAX_TIMING_TICKS)) {
            throw new IllegalArgumentException("invalid whole-number special-book parameter " + parameter);
        }
        switch (parameter) {
            case RANGE_FRACTION, HEALTH_FRACTION, AMMO_FRACTION, CHARGE_FRACTION, NOISE_REDUCTION,
                 DAMAGE_BONUS, STAMINA_COST_REDUCTION, STAMINA_REFUND_FRACTION, MAX_STAMINA_FRACTION,
                 REGEN_BONUS, KNOCKBACK_BONUS, KNOCKBACK_REDUCTION, DAMAGE_REDUCTION, MOVEMENT_BONUS,
                 DURABILITY_REDUCTION, PREPARATION_REDUCTION, HANDLING_REDUCTION, RELOAD_REDUCTION,
                 SPREAD_REDUCTION, RECOIL_REDUCTION, RECOIL_RECOVERY_REDUCTION, AIM_FLINCH_REDUCTION,
                 ALTERNATE_REDUCTION, BLOCK_DAMAGE_BONUS, YIELD_CHANCE, KILL_XP_BONUS, LOOT_QUANTITY_BONUS,
                 HAZARD_DAMAGE_REDUCTION, ATTACK_SPEED_BONUS, SNEAK_SPEED_BONUS, CROUCH_JUMP_REDUCTION,
                 LOCKPICK_TIME_REDUCTION, LOCKPICK_BREAK_REDUCTION, VEHICLE_DAMAGE_REDUCTION, TRADE_BONUS, SUPPRESSOR_ADS_RELIEF ->
                    requireAtMost(parameter, value, 1.0D);
            case CONDITIONAL_DAMAGE_BONUS -> requireAtMost(parameter, value, 2.0D);
            case ANGLE_DEGREES -> requireAtMost(parameter, value, 360.0D);
            case DISTANCE_BLOCKS, ROUNDING_BLOCKS -> requireAtMost(parameter, value, 128.0D);
            case ARMOR_POINTS -> requireAtMost(parameter, value, 1024.0D);
            case CAPACITY_SLOTS -> requireAtMost(parameter, value, 18.0D);
            case SPEED_BLOCKS_PER_SECOND -> requireAtMost(parameter, value, 100.0D);
            case TRIGGER_DELAY_TICKS -> requireAtMost(parameter, value, 40.0D);
            case RECIPE_ACCESS -> requireAtMost(parameter, value, 1.0D);
            case ARMOR_PENALTY_REMOVAL -> requireAtMost(parameter, value, 1.0D);
            // Parameters not listed here have no upper bound beyond finiteness and, for whole
            // numbers, the tick ceiling.
            default -> { }
        }
    }

    private static void requireAtMost(SpecialBookEffectParameter parameter, double value, double max) {
        if (value > max) {
            throw new IllegalArgumentException("special-book parameter " + parameter + " exceeds " + max);
        }
    }

    public record Value(SpecialBookEffectParameter parameter, double value) {
        /**
         * Only the parameter can be null. The value is a primitive double and is range-checked
         * later by the constructor.
         */
        public Value { Objects.requireNonNull(parameter, "parameter"); }
    }
}
