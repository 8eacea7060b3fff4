/*
 * Lists every weapon mod as a constant that carries its item path, loot tier, conflict tags, the
 * weapon traits it installs on, the traits that block it, and a value for each stat at each of six
 * quality levels. Static builders turn the constructor arguments into read-only sets and maps
 * while the enum initialises. value reads a stat at a clamped quality. lootWeight, totalLootWeight
 * and pickLoot together perform weighted random selection in declaration order. conflictsWith
 * compares tags, and byItemPath maps registered item paths back to a kind.
 */
package com.ixnovik.survival.weaponmod;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Declaration order matters: pickLoot walks the constants in this order, and item registration and
 * the creative tab follow it.
 */
public enum WeaponModKind {

    /**
     * Two mods conflict when they share any tag, so TEMPERED_BLADE excludes STRUCTURAL_BRACE and
     * DIAMOND_TIP through "durability".
     */
    TEMPERED_BLADE("tempered_blade", 3,
            tags("damage", "durability"),
            traits(WeaponTrait.TOOL, WeaponTrait.BRAWLER, WeaponTrait.SPEAR, WeaponTrait.BLADE),
            traits(WeaponTrait.NO_BLADES),
            stats(Stat.BLOCK, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D),
                    Stat.WEAR, q(0.04D, 0.06D, 0.08D, 0.10D, 0.12D, 0.15D))),
    SERRATED_BLADE("serrated_blade", 1,
            tags("damage_bleed"),
            traits(WeaponTrait.KNIFE, WeaponTrait.MACHETE, WeaponTrait.AXE, WeaponTrait.SHOVEL,
                    WeaponTrait.BRAWLER, WeaponTrait.SPEAR),
            traits(WeaponTrait.NO_BLADES),
            stats(Stat.BLEED, q(0.10D, 0.20D, 0.30D, 0.40D, 0.50D, 0.60D))),
    WEIGHTED_HEAD("weighted_head", 1,
            tags("stun"),
            traits(WeaponTrait.WEIGHTED),
            traits(WeaponTrait.BLADE),
            stats(Stat.STUN, q(0.10D, 0.20D, 0.30D, 0.40D, 0.50D, 0.60D))),

    STRUCTURAL_BRACE("structural_brace", 1,
            tags("durability"),
            traits(WeaponTrait.MELEE),
            traits(),
            stats(Stat.WEAR, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D))),
    /**
     * ERGONOMIC_GRIP and FORTIFYING_GRIP share the "health" tag, so at most one of them can be
     * installed.
     */
    ERGONOMIC_GRIP("ergonomic_grip", 3,
            tags("health"),
            traits(WeaponTrait.MELEE),
            traits(),
            stats(Stat.STAMINA, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D))),
    FORTIFYING_GRIP("fortifying_grip", 2,
            tags("health"),
            traits(WeaponTrait.MELEE),
            traits(),
            stats(Stat.REGEN, q(0.10D, 0.13D, 0.15D, 0.17D, 0.20D, 0.40D))),

    // --- shaft mods: shared slot, mutually exclusive (tags("shaft")) ---
    BARBED_WIRE("barbed_wire", 2,
            tags("shaft"),
            traits(WeaponTrait.CLUB),
            traits(),
            stats(Stat.BLEED, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D),
                    Stat.BLEED_HEAVY, q(0.10D, 0.20D, 0.30D, 0.40D, 0.50D, 0.60D))),
    /**
     * BARBED_WIRE, METAL_SPIKES and METAL_CHAIN all carry "shaft", so any two of them conflict.
     */
    METAL_SPIKES("metal_spikes", 3,
            tags("shaft"),
            traits(WeaponTrait.CLUB),
            traits(),
            stats(Stat.SHRED, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D))),
    METAL_CHAIN("metal_chain", 3,
            tags("shaft"),
            traits(WeaponTrait.CLUB),
            traits(),
            stats(Stat.KNOCKDOWN, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D))),
    /**
     * BURNING_SHAFT is tagged "fire", not "shaft", so it does not conflict with the shaft mods.
     */
    BURNING_SHAFT("burning_shaft", 2,
            tags("fire"),
            traits(WeaponTrait.LONG_SHAFT),
            traits(),
            stats(Stat.FIRE, q(0.10D, 0.20D, 0.30D, 0.40D, 0.50D, 0.60D))),

    /**
     * Its three tags make it conflict with GRAVE_DIGGER, BUNKER_BUSTER and IRON_BREAKER alike.
     */
    FIREMANS_AXE("firemans_axe", 2,
            tags("damage_dirt", "damage_stone", "damage_iron"),
            traits(WeaponTrait.AXE),
            traits(),
            stats(Stat.BLOCK, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D),
                    Stat.ENTITY_MALUS, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D))),
    GRAVE_DIGGER("grave_digger", 1,
            tags("damage_dirt"),
            traits(WeaponTrait.MELEE),
            traits(),
            stats(Stat.EARTH, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D))),
    BUNKER_BUSTER("bunker_buster", 2,
            tags("damage_stone"),
            traits(WeaponTrait.MELEE),
            traits(),
            stats(Stat.STONE, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D))),
    IRON_BREAKER("iron_breaker", 3,
            tags("damage_iron"),
            traits(WeaponTrait.MELEE),
            traits(),
            stats(Stat.METAL, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D))),
    WOOD_SPLITTER("wood_splitter", 1,
            tags("damage_wood"),
            traits(WeaponTrait.MELEE),
            traits(),
            stats(Stat.WOOD, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D))),

    DIAMOND_TIP("diamond_tip", 3,
            tags("durability"),
            traits(WeaponTrait.TOOL, WeaponTrait.BRAWLER, WeaponTrait.SPEAR, WeaponTrait.BLADE),
            traits(WeaponTrait.NO_BLADES),
            stats(Stat.WEAR, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D))),

    /**
     * All six quality values are equal, so quality never changes this stat.
     */
    REPULSOR("repulsor", 2,
            tags("knockback"),
            traits(WeaponTrait.ELECTRO),
            traits(WeaponTrait.NO_STUN_EFFECT),
            stats(Stat.REPULSE, q(1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D))),

    THE_HUNTER("the_hunter", 1,
            tags("special_damage_animal"),
            traits(WeaponTrait.MELEE),
            traits(),
            stats(Stat.ANIMAL, q(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D))),
    /**
     * These values use a different scale from the fractional stats of the other mods.
     */
    RAD_REMOVER("rad_remover", 3,
            tags("special_damage"),
            traits(WeaponTrait.MELEE),
            traits(),
            stats(Stat.REGEN_BLOCK, q(15.0D, 30.0D, 45.0D, 60.0D, 75.0D, 90.0D))),

    FUEL_TANK_SMALL("fuel_tank_small", 1,
            tags("fuel"),
            traits(WeaponTrait.MOTOR),
            traits(),
            stats(Stat.FUEL, q(0.10D, 0.20D, 0.30D, 0.40D, 0.50D, 0.60D))),
    /**
     * It shares the "fuel" tag with FUEL_TANK_SMALL, so only one tank fits, and quality 6 jumps
     * from 1.00 to 2.00.
     */
    FUEL_TANK_LARGE("fuel_tank_large", 2,
            tags("fuel"),
            traits(WeaponTrait.MOTOR),
            traits(),
            stats(Stat.FUEL, q(0.60D, 0.70D, 0.80D, 0.90D, 1.00D, 2.00D)));

    /**
     * byItemPath rejects, before any scan, every path that does not start with this prefix.
     */
    public static final String ITEM_PREFIX = "weapon_mod_";

    /**
     * Stats are keys of each kind's stat table; value returns 0 for any stat a kind does not list.
     */
    public enum Stat {
        BLOCK, ENTITY_MALUS, ANIMAL,
        EARTH, STONE, METAL, WOOD,
        WEAR, STAMINA, REGEN,
        BLEED, BLEED_HEAVY, STUN, KNOCKDOWN, SHRED, FIRE, REGEN_BLOCK,
        FUEL, REPULSE
    }

    private final String path;
    private final int lootTier;
    private final Set<String> modifierTags;
    private final Set<WeaponTrait> installable;
    private final Set<WeaponTrait> blocked;
    private final Map<Stat, double[]> stats;

    WeaponModKind(String path, int lootTier, Set<String> modifierTags, Set<WeaponTrait> installable,
                  Set<WeaponTrait> blocked, Map<Stat, double[]> stats) {
        this.path = path;
        this.lootTier = lootTier;
        this.modifierTags = modifierTags;
        this.installable = installable;
        this.blocked = blocked;
        this.stats = stats;
    }

    public String itemPath() {
        return ITEM_PREFIX + this.path;
    }

    public String path() {
        return this.path;
    }

    public int lootTier() {
        return this.lootTier;
    }

    public Set<String> modifierTags() {
        return this.modifierTags;
    }

    public Set<WeaponTrait> installable() {
        return this.installable;
    }

    public Set<WeaponTrait> blocked() {
        return this.blocked;
    }

    public Set<Stat> stats() {
        return Collections.unmodifiableSet(this.stats.keySet());
    }

    /**
     * Quality is clamped to the range 1–6 before indexing, so 0 reads index 0 and 9 reads index 5.
     * For example, FORTIFYING_GRIP at quality 6 gives REGEN 0.40.
     */
    public double value(Stat stat, int quality) {
        double[] column = this.stats.get(stat);
        return column == null ? 0.0D : column[Math.max(1, Math.min(6, quality)) - 1];
    }

    /** Relative loot weight: tier I mods are four times as common as tier III parts. */
    public int lootWeight() {
        // Tier 1 gives weight 4, tier 2 gives 2, and any other tier gives 1.
        return this.lootTier == 1 ? 4 : (this.lootTier == 2 ? 2 : 1);
    }

    /**
     * The total is recomputed on every call. Seven constants in each tier give 7×4 + 7×2 + 7×1 =
     * 49.
     */
    public static int totalLootWeight() {
        int total = 0;
        for (WeaponModKind kind : values()) {
            total += kind.lootWeight();
        }
        return total;
    }

    /**
     * roll is expected to lie in [0, total). Each kind's weight is subtracted in order, and the
     * first kind that drives the remainder negative is chosen. Roll 0 gives TEMPERED_BLADE (0 − 1
     * = −1); rolls 1 to 4 give SERRATED_BLADE. Any roll of 49 or more falls through to the last
     * constant.
     */
    public static WeaponModKind pickLoot(int roll) {
        int remaining = roll;
        for (WeaponModKind kind : values()) {
            remaining -= kind.lootWeight();
            if (remaining < 0) {
                return kind;
            }
        }
        return values()[values().length - 1];
    }

    public boolean conflictsWith(WeaponModKind other) {
        // A kind always conflicts with itself, even when it has no tags.
        if (other == this) {
            return true;
        }
        for (String tag : this.modifierTags) {
            if (other.modifierTags.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is a linear scan, and it returns null for null, non-prefixed or unknown paths.
     */
    public static WeaponModKind byItemPath(String itemPath) {
        if (itemPath == null || !itemPath.startsWith(ITEM_PREFIX)) {
            return null;
        }
        for (WeaponModKind kind : values()) {
            if (kind.itemPath().equals(itemPath)) {
                return kind;
            }
        }
        return null;
    }

    private static Set<String> tags(String... tags) {
        // Set.of rejects duplicate or null tags with an exception while the enum initialises.
        return Set.of(tags);
    }

    private static Set<WeaponTrait> traits(WeaponTrait... traits) {
        // The set is an EnumSet wrapped as read-only, and calling it with no arguments yields an
        // empty set.
        java.util.EnumSet<WeaponTrait> set = java.util.EnumSet.noneOf(WeaponTrait.class);
        java.util.Collections.addAll(set, traits);
        return Collections.unmodifiableSet(set);
    }

    /** One value per quality level (1 to 6). */
    private static double[] q(double... values) {
        // A wrong count throws during enum initialisation, so the class cannot load.
        if (values.length != 6) {
            throw new IllegalArgumentException("six quality values required");
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static Map<Stat, double[]> stats(Object... pairs) {
        // The arguments alternate between a Stat and its six-value array. An odd count or a wrong
        // type throws during enum initialisation.
        java.util.EnumMap<Stat, double[]> map = new java.util.EnumMap<>(Stat.class);
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((Stat) pairs[i], (double[]) pairs[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }
}
