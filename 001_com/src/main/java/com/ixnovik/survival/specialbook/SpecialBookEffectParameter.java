/*
 * Lists the named server parameters that special-book effects are tuned with. Each constant
 * carries a flag saying whether its value is a whole number, and the enum builds a translation key
 * for each parameter from a fixed prefix plus its lower-cased name.
 */
package com.ixnovik.survival.specialbook;

import java.util.Locale;

/** Server parameters of special-book effects; whole-number ones hold counts or ticks. */
public enum SpecialBookEffectParameter {

    /**
     * The boolean passed here is exactly what wholeNumber() returns; false marks a value that may
     * be fractional, such as this damage bonus.
     */
    DAMAGE_BONUS(false),
    STAMINA_COST_REDUCTION(false),
    STAMINA_REFUND_FRACTION(false),
    MAX_STAMINA_FRACTION(false),
    REGEN_BONUS(false),
    KNOCKBACK_BONUS(false),
    KNOCKBACK_REDUCTION(false),
    DAMAGE_REDUCTION(false),
    MOVEMENT_BONUS(false),
    DURABILITY_REDUCTION(false),
    PREPARATION_REDUCTION(false),
    HANDLING_REDUCTION(false),
    RELOAD_REDUCTION(false),
    SPREAD_REDUCTION(false),
    RECOIL_REDUCTION(false),
    RECOIL_RECOVERY_REDUCTION(false),
    AIM_FLINCH_REDUCTION(false),
    ALTERNATE_REDUCTION(false),
    DISTANCE_BLOCKS(false),
    RANGE_FRACTION(false),
    HEALTH_FRACTION(false),
    ARMOR_POINTS(false),
    SPEED_BLOCKS_PER_SECOND(false),
    AMMO_FRACTION(false),
    CHARGE_FRACTION(false),
    ANGLE_DEGREES(false),
    ROUNDING_BLOCKS(false),
    /**
     * The true flags are every *_TICKS constant, the counts SEQUENCE_HITS, MIN_ENEMIES,
     * BURST_MIN_SHOTS, BURST_MAX_SHOTS and CAPACITY_SLOTS, and RECIPE_ACCESS.
     */
    PREPARATION_TICKS(true),
    DURATION_TICKS(true),
    COOLDOWN_TICKS(true),
    WINDOW_TICKS(true),
    SEQUENCE_HITS(true),
    MIN_ENEMIES(true),
    BURST_MIN_SHOTS(true),
    BURST_MAX_SHOTS(true),
    /**
     * From here the two kinds are mixed again, so read the flag per constant rather than inferring
     * it from the constant's position in the list.
     */
    CONDITIONAL_DAMAGE_BONUS(false),
    NOISE_REDUCTION(false),
    KILL_XP_BONUS(false),
    CAPACITY_SLOTS(true),
    RECIPE_ACCESS(true),
    CROUCH_JUMP_REDUCTION(false),
    TRIGGER_DELAY_TICKS(true),
    ARMOR_PENALTY_REMOVAL(false),
    SUPPRESSOR_ADS_RELIEF(false),
    BLOCK_DAMAGE_BONUS(false),
    YIELD_CHANCE(false),
    LOOT_QUANTITY_BONUS(false),
    HAZARD_DAMAGE_REDUCTION(false),
    ATTACK_SPEED_BONUS(false),
    SNEAK_SPEED_BONUS(false),
    LOCKPICK_TIME_REDUCTION(false),
    LOCKPICK_BREAK_REDUCTION(false),
    VEHICLE_DAMAGE_REDUCTION(false),
    TRADE_BONUS(false);

    private final boolean wholeNumber;

    SpecialBookEffectParameter(boolean wholeNumber) { this.wholeNumber = wholeNumber; }
    public boolean wholeNumber() { return wholeNumber; }
    /**
     * Concatenates the fixed prefix with name() lower-cased under Locale.ROOT; for example,
     * DAMAGE_BONUS ends in damage_bonus. Renaming a constant therefore changes its key.
     */
    public String translationKey() { return "screen.b7_survival.knowledge.special.server_parameter." + name().toLowerCase(Locale.ROOT); }
}
