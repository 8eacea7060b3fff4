/*
 * Enumerates a fixed catalog of special-book effects, each bound at construction to one
 * SpecialBookEffectChannel that callers read through channel(). Every kind also has a string id,
 * which is its constant name lower-cased with Locale.ROOT, and byId maps such an id back to its
 * constant by scanning values(). A static check runs when the enum class initializes and refuses
 * to load it unless exactly EFFECT_COUNT constants exist, so the constant list and that number
 * must change together.
 */
package com.ixnovik.survival.specialbook;

import java.util.Locale;
import java.util.Optional;

/** The 144 special-book effects, each tied to the channel it acts on. */
public enum SpecialBookEffectKind {
    /**
     * Constants come in blocks of eight that share a name prefix, and eighteen such blocks give
     * the 144 that the static check demands. Adding or dropping a single constant without updating
     * EFFECT_COUNT stops the class from loading.
     */
    FIST_GROUNDED_KNOCKBACK_RESISTANCE(SpecialBookEffectChannel.INCOMING_KNOCKBACK),
    FIST_NORMAL_ATTACK_STAMINA(SpecialBookEffectChannel.STAMINA_COST),
    /**
     * Many kinds share one channel; FIST_SECOND_HIT_DAMAGE and many other *_DAMAGE kinds all
     * report DIRECT_DAMAGE. channel() alone never identifies a kind, so use the constant or its id
     * for that.
     */
    FIST_SECOND_HIT_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    FIST_POWER_ATTACK_KNOCKBACK(SpecialBookEffectChannel.OUTGOING_KNOCKBACK),
    FIST_HURT_ESCAPE_SPEED(SpecialBookEffectChannel.MOVEMENT_SPEED),
    FIST_COMBAT_DURABILITY(SpecialBookEffectChannel.DURABILITY),
    FIST_RESTED_STAMINA_REGEN(SpecialBookEffectChannel.STAMINA_REGEN),
    FIST_THREE_HIT_STAMINA_REFUND(SpecialBookEffectChannel.STAMINA_REFUND),

    CLUB_CLOSE_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    CLUB_GROUNDED_TARGET_KNOCKBACK(SpecialBookEffectChannel.OUTGOING_KNOCKBACK),
    CLUB_COUNTER_DAMAGE_REDUCTION(SpecialBookEffectChannel.INCOMING_DAMAGE),
    CLUB_UNARMORED_TARGET_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    CLUB_COMBAT_DURABILITY(SpecialBookEffectChannel.DURABILITY),
    CLUB_THIRD_ATTACK_STAMINA(SpecialBookEffectChannel.STAMINA_COST),
    CLUB_HIT_RETREAT_SPEED(SpecialBookEffectChannel.MOVEMENT_SPEED),
    CLUB_THREE_HIT_STAMINA_REFUND(SpecialBookEffectChannel.STAMINA_REFUND),

    HEAVY_ARMORED_TARGET_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    HEAVY_GROUNDED_TARGET_KNOCKBACK(SpecialBookEffectChannel.OUTGOING_KNOCKBACK),
    HEAVY_RESTED_ATTACK_STAMINA(SpecialBookEffectChannel.STAMINA_COST),
    HEAVY_COMBAT_DURABILITY(SpecialBookEffectChannel.DURABILITY),
    HEAVY_HIGH_HEALTH_TARGET_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    HEAVY_KILL_STAMINA_REGEN(SpecialBookEffectChannel.STAMINA_REGEN),
    HEAVY_GROUNDED_KNOCKBACK_RESISTANCE(SpecialBookEffectChannel.INCOMING_KNOCKBACK),
    HEAVY_FOLLOWUP_PREPARATION(SpecialBookEffectChannel.ATTACK_PREPARATION),

    POLEARM_OUTER_REACH_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    POLEARM_CHARGING_TARGET_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    POLEARM_RETREAT_KNOCKBACK(SpecialBookEffectChannel.OUTGOING_KNOCKBACK),
    POLEARM_DISTRACTED_TARGET_STAMINA(SpecialBookEffectChannel.STAMINA_COST),
    POLEARM_COMBAT_DURABILITY(SpecialBookEffectChannel.DURABILITY),
    POLEARM_CROWD_KNOCKBACK_RESISTANCE(SpecialBookEffectChannel.INCOMING_KNOCKBACK),
    POLEARM_AIRBORNE_STAMINA_REFUND(SpecialBookEffectChannel.STAMINA_REFUND),
    POLEARM_OUTER_REACH_ESCAPE_SPEED(SpecialBookEffectChannel.MOVEMENT_SPEED),

    BOW_STATIONARY_PREPARATION_STAMINA(SpecialBookEffectChannel.STAMINA_COST),
    BOW_LONG_RANGE_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    BOW_HIGH_HEALTH_TARGET_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    BOW_SHOT_DURABILITY(SpecialBookEffectChannel.DURABILITY),
    BOW_HURT_PREPARATION_DAMAGE_REDUCTION(SpecialBookEffectChannel.INCOMING_DAMAGE),
    BOW_PREPARATION_MOVE_SPEED(SpecialBookEffectChannel.MOVEMENT_SPEED),
    BOW_THIRD_PREPARATION_DURATION(SpecialBookEffectChannel.ATTACK_PREPARATION),
    BOW_TWO_HIT_STAMINA_REFUND(SpecialBookEffectChannel.STAMINA_REFUND),

    PISTOL_DRAW_FROM_NON_WEAPON(SpecialBookEffectChannel.WEAPON_HANDLING),
    PISTOL_BACKWARD_AIM_SPREAD(SpecialBookEffectChannel.SPREAD),
    PISTOL_CROUCHED_RELOAD(SpecialBookEffectChannel.RELOAD),
    PISTOL_BASH_KNOCKBACK(SpecialBookEffectChannel.OUTGOING_KNOCKBACK),
    PISTOL_BACKWARD_CLOSE_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    PISTOL_AIM_FLINCH(SpecialBookEffectChannel.AIM_FLINCH),
    PISTOL_EMPTY_HOLSTER(SpecialBookEffectChannel.WEAPON_HANDLING),
    PISTOL_CLOSE_BASH_STAMINA_REFUND(SpecialBookEffectChannel.STAMINA_REFUND),

    SNIPER_DISTANCE_DISPLAY(SpecialBookEffectChannel.DISTANCE_DISPLAY),
    SNIPER_STATIONARY_CROUCH_SPREAD(SpecialBookEffectChannel.SPREAD),
    SNIPER_LONG_HIT_RECOIL_RECOVERY(SpecialBookEffectChannel.RECOIL_RECOVERY),
    SNIPER_RESTED_RELOAD(SpecialBookEffectChannel.RELOAD),
    SNIPER_PREPARED_DISTANCE_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    SNIPER_CROUCHED_AIM_FLINCH(SpecialBookEffectChannel.AIM_FLINCH),
    SNIPER_CLOSE_DAMAGE_HOLSTER(SpecialBookEffectChannel.WEAPON_HANDLING),
    SNIPER_FOLLOWUP_PREPARATION(SpecialBookEffectChannel.WEAPON_HANDLING),

    SHOTGUN_STATIONARY_AIM_SPREAD(SpecialBookEffectChannel.SPREAD),
    SHOTGUN_EMPTY_FIRST_RELOAD(SpecialBookEffectChannel.RELOAD),
    SHOTGUN_FIRST_AFTER_PAUSE_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    SHOTGUN_CLOSE_KNOCKBACK(SpecialBookEffectChannel.OUTGOING_KNOCKBACK),
    SHOTGUN_STATIONARY_RECOIL_RECOVERY(SpecialBookEffectChannel.RECOIL_RECOVERY),
    SHOTGUN_EMPTY_HOLSTER(SpecialBookEffectChannel.WEAPON_HANDLING),
    SHOTGUN_CROUCHED_KNOCKBACK_RESISTANCE(SpecialBookEffectChannel.INCOMING_KNOCKBACK),
    SHOTGUN_CLOSE_RELOAD(SpecialBookEffectChannel.RELOAD),

    AUTOMATIC_BURST_RECOIL(SpecialBookEffectChannel.RECOIL),
    AUTOMATIC_STRAFE_AIM_SPREAD(SpecialBookEffectChannel.SPREAD),
    AUTOMATIC_TACTICAL_RELOAD(SpecialBookEffectChannel.RELOAD),
    AUTOMATIC_FOURTH_HIT_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    AUTOMATIC_BURST_END_AIM(SpecialBookEffectChannel.WEAPON_HANDLING),
    AUTOMATIC_RECENT_FIRE_AIM_FLINCH(SpecialBookEffectChannel.AIM_FLINCH),
    AUTOMATIC_STABILIZED_TURN_SPREAD(SpecialBookEffectChannel.SPREAD),
    AUTOMATIC_BURST_RECOVERY(SpecialBookEffectChannel.RECOIL_RECOVERY),
    /**
     * The NIGHT block starts the use of channels the weapon blocks above never use, such as
     * CONDITIONAL_DAMAGE, NOISE and KILL_XP. CONDITIONAL_DAMAGE is reused later by CITY, MAGNUM
     * and TECH kinds.
     */
    NIGHT_UNSEEN_DAMAGE(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),
    NIGHT_CROUCH_NOISE(SpecialBookEffectChannel.NOISE),
    NIGHT_BLADE_DAMAGE(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),
    NIGHT_CARRY_SLOTS(SpecialBookEffectChannel.NIGHT_CAPACITY),
    NIGHT_BOW_DAMAGE(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),
    NIGHT_KILL_XP(SpecialBookEffectChannel.KILL_XP),
    NIGHT_UNAWARE_DAMAGE(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),
    NIGHT_KNIFE_AMBUSH(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),

    /**
     * Four kinds map to BOOK_RECIPE across three blocks: these two CITY kinds, FIRE_MOLOTOV_RECIPE
     * and WASTE_CLOTH_RECIPE.
     */
    CITY_SILENT_SOLES_RECIPE(SpecialBookEffectChannel.BOOK_RECIPE),
    CITY_TRADE_BADGE_RECIPE(SpecialBookEffectChannel.BOOK_RECIPE),
    CITY_LITTER_STEPS(SpecialBookEffectChannel.NOISE),
    CITY_CROUCH_JUMP(SpecialBookEffectChannel.CROUCH_JUMP),
    CITY_MINE_DELAY(SpecialBookEffectChannel.TRIGGER_DELAY),
    CITY_COMBAT_ARMOR_MOBILITY(SpecialBookEffectChannel.ARMOR_MOBILITY),
    CITY_INDOOR_COMBAT(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),
    CITY_SUPPRESSOR_AIM(SpecialBookEffectChannel.SUPPRESSOR_AIM),

    MINING_LUCKY_VEIN(SpecialBookEffectChannel.EXTRA_YIELD),
    MINING_HARDENED_TIP(SpecialBookEffectChannel.BLOCK_DAMAGE),
    MINING_SHIFT_BREAK(SpecialBookEffectChannel.EXTRA_YIELD),
    MINING_STRONG_BREW(SpecialBookEffectChannel.BLOCK_DAMAGE),
    MINING_SHIFT_RHYTHM(SpecialBookEffectChannel.STAMINA_COST),
    MINING_ROCKFALL(SpecialBookEffectChannel.HAZARD_PROTECTION),
    MINING_DRIVE(SpecialBookEffectChannel.BLOCK_DAMAGE),
    MINING_ORE_SENSE(SpecialBookEffectChannel.EXTRA_YIELD),

    FIRE_HEAT_SHIELD(SpecialBookEffectChannel.HAZARD_PROTECTION),
    FIRE_FORCIBLE_ENTRY(SpecialBookEffectChannel.BLOCK_DAMAGE),
    FIRE_AXE_TEMPO(SpecialBookEffectChannel.ATTACK_SPEED),
    FIRE_MOLOTOV_RECIPE(SpecialBookEffectChannel.BOOK_RECIPE),
    FIRE_PREVENTION(SpecialBookEffectChannel.HAZARD_PROTECTION),
    FIRE_FIREBREAK(SpecialBookEffectChannel.BLOCK_DAMAGE),
    FIRE_EMERGENCY_DRIVING(SpecialBookEffectChannel.VEHICLE_WEAR),
    FIRE_RESCUE_DASH(SpecialBookEffectChannel.MOVEMENT_SPEED),

    HEIST_SAFE_LORE(SpecialBookEffectChannel.BLOCK_DAMAGE),
    HEIST_GEM_EYE(SpecialBookEffectChannel.LOOT_QUANTITY),
    HEIST_GOLD_RUSH(SpecialBookEffectChannel.LOOT_QUANTITY),
    HEIST_STEADY_PICKS(SpecialBookEffectChannel.LOCKPICK_SAFETY),
    HEIST_CLEAN_DROP(SpecialBookEffectChannel.HAZARD_PROTECTION),
    HEIST_QUIET_PACE(SpecialBookEffectChannel.SNEAK_SPEED),
    HEIST_PATIENCE(SpecialBookEffectChannel.LOCKPICK_TIME),
    HEIST_MASTER_HAND(SpecialBookEffectChannel.LOCKPICK_TIME),

    /**
     * All eight LOOT_* constants, plus HEIST_GEM_EYE and HEIST_GOLD_RUSH, map to LOOT_QUANTITY, so
     * these ten kinds cannot be told apart by channel.
     */
    LOOT_MONEY(SpecialBookEffectChannel.LOOT_QUANTITY),
    LOOT_AMMO(SpecialBookEffectChannel.LOOT_QUANTITY),
    LOOT_CASING_METAL(SpecialBookEffectChannel.LOOT_QUANTITY),
    LOOT_HEAVY_METAL(SpecialBookEffectChannel.LOOT_QUANTITY),
    LOOT_PAPERWORK(SpecialBookEffectChannel.LOOT_QUANTITY),
    LOOT_PROVISIONS(SpecialBookEffectChannel.LOOT_QUANTITY),
    LOOT_MEDICAL(SpecialBookEffectChannel.LOOT_QUANTITY),
    LOOT_EVERYTHING(SpecialBookEffectChannel.LOOT_QUANTITY),

    MAGNUM_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    MAGNUM_SPEED_LOADER(SpecialBookEffectChannel.RELOAD),
    MAGNUM_LAST_ROUND(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),
    MAGNUM_INTIMIDATION(SpecialBookEffectChannel.TRADE_PRICE),
    MAGNUM_ARMOR_PIERCING(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),
    MAGNUM_HOLLOW_POINT(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),
    MAGNUM_PURSUIT(SpecialBookEffectChannel.MOVEMENT_SPEED),
    MAGNUM_HEADSHOT(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),

    TECH_DEVICE_DAMAGE(SpecialBookEffectChannel.DIRECT_DAMAGE),
    TECH_MAINTENANCE(SpecialBookEffectChannel.DURABILITY),
    TECH_ARC(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),
    TECH_ARC_OVER(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),
    TECH_REPULSOR(SpecialBookEffectChannel.OUTGOING_KNOCKBACK),
    TECH_CHARGED_STRIKE(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),
    TECH_HYDRAULICS(SpecialBookEffectChannel.ATTACK_SPEED),
    TECH_SHORT_CIRCUIT(SpecialBookEffectChannel.CONDITIONAL_DAMAGE),

    /**
     * Seven of the eight WASTE kinds map to EXTRA_YIELD; WASTE_CLOTH_RECIPE is the one exception.
     */
    WASTE_HONEY(SpecialBookEffectChannel.EXTRA_YIELD),
    WASTE_GRAVES(SpecialBookEffectChannel.EXTRA_YIELD),
    WASTE_ACID(SpecialBookEffectChannel.EXTRA_YIELD),
    WASTE_BOTTLES(SpecialBookEffectChannel.EXTRA_YIELD),
    WASTE_HINGES(SpecialBookEffectChannel.EXTRA_YIELD),
    WASTE_CLOTH_RECIPE(SpecialBookEffectChannel.BOOK_RECIPE),
    WASTE_PLUMBING(SpecialBookEffectChannel.EXTRA_YIELD),
    /**
     * The semicolon ends the constant list. All constants are constructed in declaration order
     * before the static block runs, so values() already holds every one of them when it is
     * counted.
     */
    WASTE_SCRAPPER(SpecialBookEffectChannel.EXTRA_YIELD);

    /**
     * Compared with values().length during class initialization and must equal the number of
     * constants declared above. If the two differ, the IllegalStateException surfaces as
     * ExceptionInInitializerError on first use of the enum, and every later use fails with
     * NoClassDefFoundError.
     */
    public static final int EFFECT_COUNT = 144;

    static { if (values().length != EFFECT_COUNT) throw new IllegalStateException("DTC special-book catalog must define exactly 144 effects"); }

    /**
     * Assigned once per constant by the constructor and final, so each kind keeps the channel
     * written in its declaration for the life of the program.
     */
    private final SpecialBookEffectChannel channel;

    /**
     * Runs once for each declared constant during class initialization, receiving the channel
     * given in that constant's declaration.
     */
    SpecialBookEffectKind(SpecialBookEffectChannel channel) { this.channel = channel; }
    public SpecialBookEffectChannel channel() { return channel; }
    public String id() { return name().toLowerCase(Locale.ROOT); }
    /**
     * Reverses id(), returning the constant whose id equals the argument exactly, or empty. The
     * match is case-sensitive and does no trimming, so FIST_SECOND_HIT_DAMAGE or a padded "
     * fist_second_hit_damage" both give empty.
     */
    public static Optional<SpecialBookEffectKind> byId(String id) {
        // Null returns empty at once. Without this line the result would still be empty, because
        // equals(null) is false, but only after comparing against all 144 ids.
        if (id == null) return Optional.empty();
        // Scans a fresh values() copy and derives each id as it goes. Constant names are unique,
        // so ids are too, and at most one constant can match regardless of scan order.
        for (SpecialBookEffectKind kind : values()) if (kind.id().equals(id)) return Optional.of(kind);
        return Optional.empty();
    }
}
