/*
 * Holds the fixed numbers and pure arithmetic for motor tools: which item id maps to a tool kind,
 * the entity and block damage a cut deals, how tool drive raises a base, how tempo shortens the
 * cut interval, and how fuel is clamped, spent, refilled and shown. Every fuel method first clamps
 * the tank level into [TANK, MAX_TANK] through capacity, then clamps the fuel into that capacity,
 * so negative or oversized inputs never reach a result. Nothing keeps state; callers pass the
 * current fuel, tank level and damage on every call.
 */
package com.ixnovik.survival.motor;

import de.ixvenia.dtccore.blockhp.BlockMaterial;

import java.util.EnumSet;
import java.util.Set;

/** Pure, deterministic tuning for the motor tools. */
public final class MotorTools {
    public static final String AUGER_ID = "b7_survival:auger";
    public static final int TANK = 300;
    public static final int MAX_TANK = TANK * 3;
    public static final int CUT_TICKS = 4;
    public static final double MAX_TEMPO_SHARE = 1.0;
    public static final int REFUEL_TICKS = 82;
    public static final double ENTITY_REACH = 2.35;
    public static final double BLOCK_REACH = 3.5;
    public static final int REFERENCE_USES = 2_000;
    public static final double ENTITY_SCALE = 0.20;
    /**
     * Materials the chainsaw cuts at 0.15 of its normal block damage; see materialFactor.
     */
    private static final Set<BlockMaterial> CHAINSAW_HARD = EnumSet.of(
            BlockMaterial.EARTH, BlockMaterial.STONE, BlockMaterial.BRICK, BlockMaterial.MASONRY,
            BlockMaterial.CONCRETE, BlockMaterial.REINFORCED_CONCRETE, BlockMaterial.METAL,
            BlockMaterial.STEEL, BlockMaterial.REINFORCED_METAL, BlockMaterial.DOOR_METAL,
            BlockMaterial.VAULT_DOOR, BlockMaterial.GARAGE_DOOR, BlockMaterial.MACHINE);
    /**
     * Materials the auger cuts at 0.20 of its normal block damage.
     */
    private static final Set<BlockMaterial> AUGER_HARD = EnumSet.of(
            BlockMaterial.WOOD, BlockMaterial.REINFORCED_WOOD, BlockMaterial.DOOR_WOOD);

    public static final double TOOL_DRIVE_SHARE = 0.30;

    private MotorTools() {
    }

    /**
     * Only the auger id maps to a kind; any other id, null included, gives null, which the damage
     * methods turn into zero damage.
     */
    public static Kind kind(String itemId) {
        return AUGER_ID.equals(itemId) ? Kind.AUGER : null;
    }

    /**
     * Example: auger with base 10 gives 4.2 × 0.20 × 10 = 8.4; a non-finite or non-positive base
     * gives 0.
     */
    public static double entityDamage(Kind kind, double base) {
        if (kind == null || !Double.isFinite(base) || base <= 0) return 0.0;
        return kind.entityDamage * ENTITY_SCALE * base;
    }

    /**
     * Example: chainsaw with base 2 against STONE gives 25 × 2 × 0.15 = 7.5, and against a
     * material outside its hard set gives 50.
     */
    public static double blockDamage(Kind kind, double base, BlockMaterial material) {
        if (kind == null || !Double.isFinite(base) || base <= 0) return 0.0;
        return kind.blockDamage * base * materialFactor(kind, material);
    }

    /**
     * The bonus is drive × 30% of the smaller of base and level. Invalid inputs, or a drive
     * outside 1–5, return the base unchanged. Example: base 4, level 10, drive 2 gives 4 + 4 × 0.6
     * = 6.4. At drive 5 the result never exceeds 2.5 times the base.
     */
    public static double toolDrive(double base, double level, int drive) {
        if (!Double.isFinite(base) || base <= 0 || !Double.isFinite(level)
                || level <= 0 || drive < 1 || drive > 5) return base;
        double scaled = base + Math.min(base, level) * (drive * TOOL_DRIVE_SHARE);
        // An overflow to infinity falls back to the unscaled base.
        return Double.isFinite(scaled) ? scaled : base;
    }

    /**
     * A null kind or material means no reduction. Any kind other than the chainsaw uses the
     * auger's hard set.
     */
    public static double materialFactor(Kind kind, BlockMaterial material) {
        if (kind == null || material == null) return 1.0;
        if (kind == Kind.CHAINSAW) return CHAINSAW_HARD.contains(material) ? 0.15 : 1.0;
        return AUGER_HARD.contains(material) ? 0.20 : 1.0;
    }

    /** Ticks between cuts; a positive tempo share (capped at MAX_TEMPO_SHARE) shortens it down to half. */
    public static double cutInterval(double share) {
        // NaN, infinite or non-positive shares earn nothing. Example: share 0.5 gives 4 / 1.5 ≈
        // 2.67 ticks, and share 3 is capped to 1 and gives 2.
        double rewarded = Double.isFinite(share) && share > 0 ? Math.min(MAX_TEMPO_SHARE, share) : 0;
        return (double) CUT_TICKS / (1.0 + rewarded);
    }

    /** Keeps the old base while the cut count lies less than one above it, otherwise restarts at the count. */
    public static double cutBase(double oldBase, long cuts) {
        // Example: old base 10.5 with 11 cuts stays 10.5. With 12 cuts, with a count below the
        // base, or with a NaN base, the result is the count itself.
        return Double.isFinite(oldBase) && cuts >= oldBase && cuts - oldBase < 1.0 ? oldBase : cuts;
    }

    public static int capacity(int tankLevel) {
        // Level 0 gives 300, 600 gives 600, and 1200 gives 900.
        return Math.max(TANK, Math.min(MAX_TANK, tankLevel));
    }

    public static int afterCut(int fuel, int tankLevel) {
        // Spends one unit per cut after clamping and never goes below zero.
        return Math.max(0, clampFuel(fuel, tankLevel) - 1);
    }
    public static int clampFuel(int fuel, int tankLevel) {
        return Math.max(0, Math.min(capacity(tankLevel), fuel));
    }
    public static boolean mayRefuel(int fuel, int tankLevel) {
        // False once the clamped fuel reaches capacity, so a full or overfilled tank takes no
        // more.
        return clampFuel(fuel, tankLevel) < capacity(tankLevel);
    }
    public static boolean wears(int maxDamage, int damage) {
        // True only for damage in [0, min(REFERENCE_USES, maxDamage)). With maxDamage 250, damage
        // 249 wears but 250 does not.
        return maxDamage > 0 && damage >= 0 && damage < REFERENCE_USES
                && damage < Math.min(REFERENCE_USES, maxDamage);
    }
    public static int doseUnits(int tankLevel) {
        // Rounds a third of the capacity up: capacity 300 gives 100, and 400 gives 134.
        return (capacity(tankLevel) + 2) / 3;
    }

    public static int dosesNeeded(int fuel, int tankLevel, int doseFuel) {
        int missing = capacity(tankLevel) - clampFuel(fuel, tankLevel);
        // Rounds up so a partial dose still counts. Example: 50 fuel in a 300 tank with 100-fuel
        // doses is missing 250 and needs 3 doses. A full tank, or a non-positive dose size, needs
        // none.
        return missing <= 0 || doseFuel <= 0 ? 0 : (missing + doseFuel - 1) / doseFuel;
    }

    public static int secondsLeft(int fuel, int tankLevel) {
        // One fuel unit lasts one cut of CUT_TICKS ticks at 20 ticks per second, truncated: 300
        // fuel gives 60 seconds, and 7 fuel gives 1.
        return clampFuel(fuel, tankLevel) * CUT_TICKS / 20;
    }

    /**
     * Each kind carries the reference entity and block damage that the damage methods scale.
     */
    public enum Kind {
        CHAINSAW(6.0, 25.0),
        AUGER(4.2, 22.0);
        private final double entityDamage, blockDamage;
        Kind(double entityDamage, double blockDamage) {
            this.entityDamage = entityDamage;
            this.blockDamage = blockDamage;
        }
        public double referenceEntityDamage() {
            return entityDamage;
        }
        public double referenceBlockDamage() {
            return blockDamage;
        }
    }
}
