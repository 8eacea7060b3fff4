/*
 * Lists every effect channel with the parameter that feeds it and one cap shared by all
 * contributing sources, then clamps contributions to that cap, converts them for display and names
 * their translation keys. Combat helpers read sharedCap directly, so changing a cap here also
 * changes combat limits.
 */
package com.ixnovik.survival.specialbook;

import java.util.Locale;
import java.util.Optional;

/**
 * Display and capability metadata for one effect channel.
 * The same fixed cap is shared by every contributing source.
 */
public enum SpecialBookEffectChannel {
    /**
     * Most caps are fractions, but some are plain units, such as 128 for DISTANCE_DISPLAY, 18
     * slots for NIGHT_CAPACITY and 40 ticks for TRIGGER_DELAY.
     */
    DIRECT_DAMAGE(SpecialBookEffectParameter.DAMAGE_BONUS, 0.15),
    STAMINA_COST(SpecialBookEffectParameter.STAMINA_COST_REDUCTION, 0.10),
    STAMINA_REFUND(SpecialBookEffectParameter.STAMINA_REFUND_FRACTION, 0.25),
    STAMINA_REGEN(SpecialBookEffectParameter.REGEN_BONUS, 0.15),
    OUTGOING_KNOCKBACK(SpecialBookEffectParameter.KNOCKBACK_BONUS, 0.20),
    INCOMING_KNOCKBACK(SpecialBookEffectParameter.KNOCKBACK_REDUCTION, 0.20),
    INCOMING_DAMAGE(SpecialBookEffectParameter.DAMAGE_REDUCTION, 0.05),
    MOVEMENT_SPEED(SpecialBookEffectParameter.MOVEMENT_BONUS, 0.10),
    DURABILITY(SpecialBookEffectParameter.DURABILITY_REDUCTION, 0.15),
    ATTACK_PREPARATION(SpecialBookEffectParameter.PREPARATION_REDUCTION, 0.10),
    WEAPON_HANDLING(SpecialBookEffectParameter.HANDLING_REDUCTION, 0.20),
    RELOAD(SpecialBookEffectParameter.RELOAD_REDUCTION, 0.20),
    SPREAD(SpecialBookEffectParameter.SPREAD_REDUCTION, 0.20),
    RECOIL(SpecialBookEffectParameter.RECOIL_REDUCTION, 0.20),
    RECOIL_RECOVERY(SpecialBookEffectParameter.RECOIL_RECOVERY_REDUCTION, 0.20),
    AIM_FLINCH(SpecialBookEffectParameter.AIM_FLINCH_REDUCTION, 0.20),
    /**
     * DISTANCE_DISPLAY has no contribution parameter, so contributionParameter returns an empty
     * Optional for it.
     */
    DISTANCE_DISPLAY(null, 128.0),
    CONDITIONAL_DAMAGE(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS, 2.80),
    NOISE(SpecialBookEffectParameter.NOISE_REDUCTION, 1.00),
    KILL_XP(SpecialBookEffectParameter.KILL_XP_BONUS, 0.05),
    NIGHT_CAPACITY(SpecialBookEffectParameter.CAPACITY_SLOTS, 18.0),
    BOOK_RECIPE(SpecialBookEffectParameter.RECIPE_ACCESS, 1.0),
    CROUCH_JUMP(SpecialBookEffectParameter.CROUCH_JUMP_REDUCTION, 0.50),
    TRIGGER_DELAY(SpecialBookEffectParameter.TRIGGER_DELAY_TICKS, 40.0),
    ARMOR_MOBILITY(SpecialBookEffectParameter.ARMOR_PENALTY_REMOVAL, 1.0),
    SUPPRESSOR_AIM(SpecialBookEffectParameter.SUPPRESSOR_ADS_RELIEF, 1.0),
    BLOCK_DAMAGE(SpecialBookEffectParameter.BLOCK_DAMAGE_BONUS, 0.45),
    EXTRA_YIELD(SpecialBookEffectParameter.YIELD_CHANCE, 0.50),
    LOOT_QUANTITY(SpecialBookEffectParameter.LOOT_QUANTITY_BONUS, 0.40),
    HAZARD_PROTECTION(SpecialBookEffectParameter.HAZARD_DAMAGE_REDUCTION, 0.75),
    ATTACK_SPEED(SpecialBookEffectParameter.ATTACK_SPEED_BONUS, 0.10),
    SNEAK_SPEED(SpecialBookEffectParameter.SNEAK_SPEED_BONUS, 0.20),
    LOCKPICK_TIME(SpecialBookEffectParameter.LOCKPICK_TIME_REDUCTION, 0.25),
    LOCKPICK_SAFETY(SpecialBookEffectParameter.LOCKPICK_BREAK_REDUCTION, 0.18),
    VEHICLE_WEAR(SpecialBookEffectParameter.VEHICLE_DAMAGE_REDUCTION, 0.25),
    TRADE_PRICE(SpecialBookEffectParameter.TRADE_BONUS, 0.05);

    private final SpecialBookEffectParameter contributionParameter;
    private final double sharedCap;

    SpecialBookEffectChannel(SpecialBookEffectParameter contributionParameter, double sharedCap) {
        this.contributionParameter = contributionParameter;
        this.sharedCap = sharedCap;
    }

    public Optional<SpecialBookEffectParameter> contributionParameter() {
        return Optional.ofNullable(contributionParameter);
    }

    public double sharedCap() { return sharedCap; }

    public double clamp(double generatedContribution) {
        if (!Double.isFinite(generatedContribution)) {
            throw new IllegalArgumentException("non-finite special-book contribution");
        }
        // NaN and infinities throw; negatives become 0 and larger values become the cap, so
        // STAMINA_REFUND turns 0.4 into 0.25.
        return Math.max(0.0, Math.min(sharedCap, generatedContribution));
    }

    /** Value presented to players: trigger delay ticks become seconds, fractions become percentages, other units are unchanged. */
    public double displayValue(double channelContribution) {
        // A TRIGGER_DELAY of 40 ticks shows as 2.0 and a DIRECT_DAMAGE of 0.15 as 15;
        // CONDITIONAL_DAMAGE and NOISE also take the percentage branch, so 2.80 shows as 280.
        return switch (this) {
            case DISTANCE_DISPLAY, NIGHT_CAPACITY, BOOK_RECIPE -> channelContribution;
            case TRIGGER_DELAY -> channelContribution / 20.0;
            default -> channelContribution * 100.0;
        };
    }

    public String translationKey() {
        // The key ends with the lowercased constant name, so ATTACK_SPEED maps to a key ending in
        // attack_speed and renaming a constant changes its key.
        return "screen.b7_survival.knowledge.special.server_channel."
                + name().toLowerCase(Locale.ROOT);
    }
}
