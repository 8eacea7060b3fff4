/*
 * Decides which melee hits earn attribute bonuses, and computes those bonuses as headshot damage,
 * dismemberment and head-loss chances, plus execution rolls. A melee reference's skill role is
 * mapped to one governing attribute, and that attribute's rank (1..10) is looked up in a snapshot.
 * Ranks 2 and up admit a hit. Admitted ranks feed a per-rank dismember source, which is turned
 * into a chance by `nativeChance` using the target's health and head multiplier. Head-loss chances
 * stack the attribute and field medicine sources on top of the Power path from
 * `PowerHeadLossRules`, and only the amount they add is counted. Every method is a static pure
 * function with no shared state.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.weapon.AttributeHeadshotRules;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** Strict exact-four-Attribute melee property rules. */
final class AttributeMeleeRules {
    /**
     * Ranks run 1..10. Rank 1 is also the fallback when no attribute or snapshot exists, and it
     * never passes `admits`.
     */
    static final int MIN_RANK = 1;
    static final int MAX_RANK = 10;
    static final int FIRST_EFFECT_RANK = 2;

    /**
     * Indexed by rank - 1, so rank 1 gives 0.00 and rank 10 gives 0.45.
     */
    private static final double[] DISMEMBER = {
            0.00, 0.05, 0.10, 0.15, 0.20, 0.25, 0.30, 0.35, 0.40, 0.45
    };
    private static final double FATAL_HEAD_FRACTION = 0.20;
    private static final double FATAL_HEAD_HALF = 0.5;
    private static final double FATAL_HEAD_FLOOR = 0.3;
    /**
     * Damage cap. A headshot total above this is dropped and the original damage is kept.
     */
    private static final double MAX_TOTAL = 2048.0;
    /**
     * Base chance assumed for the Power head-loss path, so attribute sources only count what they
     * add on top of it.
     */
    static final double POWER_RESERVE_SOURCE = 0.5;
    static final double FIELD_MEDICINE_SOURCE = 0.2;
    static final double FIELD_MEDICINE_EXECUTION = 0.1;

    private AttributeMeleeRules() {}

    /**
     * Maps the reference's skill role to its governing attribute: shock handling to Ingenuity,
     * swing, impact and tool roles to Power, reach and stripping to Awareness, and cutting to
     * Coordination. Any other role, or no role, gives null, and that makes the reference
     * ineligible everywhere else.
     */
    static CharacterSkillRanks.Role attribute(MeleeReference reference) {
        CharacterSkillRanks.Role role = MeleeSkillRules.role(reference).orElse(null);
        if (role == CharacterSkillRanks.Role.SHOCK_HANDLING) {
            return CharacterSkillRanks.Role.INGENUITY;
        }
        if (role == CharacterSkillRanks.Role.FIRM_SWING
                || role == CharacterSkillRanks.Role.HEAVY_IMPACT
                || role == CharacterSkillRanks.Role.TOOL_DRIVE) {
            return CharacterSkillRanks.Role.POWER;
        }
        if (role == CharacterSkillRanks.Role.LONG_REACH
                || role == CharacterSkillRanks.Role.CAREFUL_STRIPPING) {
            return CharacterSkillRanks.Role.AWARENESS;
        }
        return role == CharacterSkillRanks.Role.CUTTING_WORK
                ? CharacterSkillRanks.Role.COORDINATION : null;
    }

    static boolean eligible(MeleeReference reference) {
        return attribute(reference) != null;
    }

    static int rank(MeleeReference reference, CharacterSkillRanks.Snapshot snapshot) {
        CharacterSkillRanks.Role role = attribute(reference);
        // A missing attribute or snapshot falls back to rank 1. The rank-checked methods accept
        // rank 1, and `admits` rejects it.
        return role == null || snapshot == null ? MIN_RANK : snapshot.rank(role);
    }

    static boolean admits(MeleeReference reference, int rank) {
        return eligible(reference) && rank >= FIRST_EFFECT_RANK && rank <= MAX_RANK;
    }

    static boolean headLossEligible(MeleeReference reference, int powerRank, int attributeRank) {
        return PowerHeadLossRules.eligible(reference, powerRank)
                || admits(reference, attributeRank);
    }

    /**
     * Adds field medicine as a third way in, so an Ingenuity weapon at medicine rank 4 or 5
     * qualifies even when Power and the attribute do not.
     */
    static boolean headLossEligible(MeleeReference reference, int powerRank,
            int attributeRank, int medicineRank) {
        return headLossEligible(reference, powerRank, attributeRank)
                || medicineSource(reference, medicineRank) > 0.0;
    }

    /**
     * Throws for a medicine rank outside 0..5 before checking the reference. For example, medicine
     * 4 on an Ingenuity weapon gives 0.2, and medicine 3 gives 0.
     */
    static double medicineSource(MeleeReference reference, int medicineRank) {
        requireMedicine(medicineRank);
        return attribute(reference) == CharacterSkillRanks.Role.INGENUITY
                && medicineRank >= 4 ? FIELD_MEDICINE_SOURCE : 0.0;
    }

    /**
     * Only the stun baton at exactly medicine rank 5 gets the 0.1 execution chance.
     */
    static double executionChance(MeleeReference reference, int medicineRank) {
        requireMedicine(medicineRank);
        return reference == MeleeReferences.STUN_BATON && medicineRank == 5
                ? FIELD_MEDICINE_EXECUTION : 0.0;
    }

    /**
     * Keys on the item's registry id string. Unknown items give 0. The sledgehammers give 0.3 on
     * heavy hits and 0.1 otherwise.
     */
    static double weaponSource(ItemStack stack, boolean heavy) {
        return switch (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()) {
            case "b7_gear:stone_axe" -> 0.05;
            case "b7_gear:stone_sledgehammer", "b7_gear:sledgehammer",
                    "b7_gear:steel_sledgehammer" -> heavy ? 0.3 : 0.1;
            case "b7_gear:machete" -> 1.0;
            default -> 0.0;
        };
    }

    /**
     * Success window is [min, min + chance·(1 − min)), where min is the floor clamped to 0..1.
     * With floor 0.2 and chance 0.5 the window is [0.2, 0.6), so a roll of 0.5 succeeds and 0.1
     * fails. Any non-finite or out-of-range input fails.
     */
    static boolean executionSucceeds(double floor, double chance, double roll) {
        if (!Double.isFinite(floor) || !Double.isFinite(chance) || chance <= 0.0
                || chance > 1.0 || !Double.isFinite(roll) || roll < 0.0 || roll >= 1.0) {
            return false;
        }
        double min = Math.max(0.0, Math.min(1.0, floor));
        return roll >= min && roll < min + chance * (1.0 - min);
    }

    static double headshotFraction(int rank) {
        requireRank(rank);
        return AttributeHeadshotRules.bonus(rank);
    }

    static double dismemberSource(int rank) {
        requireRank(rank);
        return DISMEMBER[rank - 1];
    }

    /**
     * Adds surplus × fraction to the damage. For example, damage 10, surplus 4 and fraction 0.25
     * give 11. Ineligible references, zero fraction, or non-positive or non-finite inputs return
     * the damage unchanged. Out-of-range ranks throw first.
     */
    static float appendHeadshot(float damage, double surplus,
            MeleeReference reference, int rank) {
        double fraction = headshotFraction(rank);
        if (!eligible(reference) || fraction == 0.0 || !Float.isFinite(damage)
                || damage <= 0.0F || !Double.isFinite(surplus) || surplus <= 0.0) {
            return damage;
        }
        double total = damage + surplus * fraction;
        return Double.isFinite(total) && total <= MAX_TOTAL ? (float) total : damage;
    }

    /**
     * A chance scaled by health over the head multiplier. With base 0.3, health 10, max 20,
     * multiplier 40 and headshot 1: 0.3 × 0.25 × 1 = 0.075. At full health the fraction becomes 1.
     * If health / multiplier ≥ 0.2, the base is replaced by max(base/2, 0.3), so even base 0
     * yields 0.3 × headshot. Invalid input, or a multiplier below max, gives 0.
     */
    static double nativeChance(double base, double health, double max,
            double multiplier, double headshot) {
        if (!Double.isFinite(base) || base < 0.0 || !Double.isFinite(health)
                || !Double.isFinite(max) || !Double.isFinite(multiplier)
                || health <= 0.0 || max <= 0.0 || multiplier < max
                || !Double.isFinite(headshot) || headshot <= 0.0) return 0.0;
        double fraction = health / multiplier;
        if (health >= max) {
            if (fraction >= FATAL_HEAD_FRACTION) {
                base = Math.max(base * FATAL_HEAD_HALF, FATAL_HEAD_FLOOR);
            }
            fraction = 1.0;
        }
        return Math.min(1.0, base * fraction * headshot);
    }

    /**
     * Counts only what a source adds over the given base. At full health a small source can add
     * nothing: base 0 and source 0.1 both reach the 0.3 floor, so the delta is 0.
     */
    private static double increment(double base, double source, double health,
            double max, double multiplier, double headshot) {
        double delta = nativeChance(base + source, health, max, multiplier, headshot)
                - nativeChance(base, health, max, multiplier, headshot);
        return Double.isFinite(delta) && delta > 0.0 ? Math.min(1.0, delta) : 0.0;
    }

    static double dismemberChance(MeleeReference reference, int rank, double health,
            double max, double multiplier, double headshot) {
        // Rank 1 has a zero source, so the chance is 0 without calling `nativeChance`.
        double source = dismemberSource(rank);
        return !eligible(reference) || source <= 0.0 ? 0.0
                : increment(0.0, source, health, max, multiplier, headshot);
    }

    /**
     * Same as the medicine overload, with medicine rank 0, which contributes no medicine source.
     */
    static double headLossChance(MeleeReference reference, int powerRank,
            int attributeRank, double health, double max, double multiplier,
            double headshot) {
        return headLossChance(reference, powerRank, attributeRank, 0, health, max,
                multiplier, headshot);
    }

    static double headLossChance(MeleeReference reference, int powerRank,
            int attributeRank, int medicineRank, double health, double max,
            double multiplier, double headshot) {
        // `powerChance` comes wholly from `PowerHeadLossRules`. The attribute and medicine sources
        // are then measured as an increment over the 0.5 Power reserve. For example, with source
        // 0.1, health 10, max 20, multiplier 40 and headshot 1 the increment is 0.6·0.25 −
        // 0.5·0.25 = 0.025. The sum is capped at 1.
        boolean power = PowerHeadLossRules.eligible(reference, powerRank);
        double powerChance = power ? PowerHeadLossRules.chance(
                powerRank, health, max, multiplier, headshot) : 0.0;
        double source = (admits(reference, attributeRank)
                ? dismemberSource(attributeRank) : 0.0)
                + medicineSource(reference, medicineRank);
        double total = powerChance + (source > 0.0 ? increment(
                power ? POWER_RESERVE_SOURCE : 0.0, source, health, max,
                multiplier, headshot) : 0.0);
        return Double.isFinite(total) && total > 0.0 ? Math.min(1.0, total) : 0.0;
    }

    /**
     * Unlike `headLossChance`, everything here is summed into one source and passed through a
     * single `nativeChance` call. Heavy hits use only the weapon's base and skip the Power,
     * attribute and medicine sources.
     */
    static double weaponHeadLossChance(double base, boolean heavy,
            MeleeReference reference, int powerRank, int attributeRank,
            int medicineRank, double health, double max, double multiplier,
            double headshot) {
        double source = base;
        if (!heavy) {
            if (PowerHeadLossRules.eligible(reference, powerRank)) {
                source += POWER_RESERVE_SOURCE;
            }
            if (admits(reference, attributeRank)) {
                source += dismemberSource(attributeRank);
            }
            source += medicineSource(reference, medicineRank);
        }
        return nativeChance(source, health, max, multiplier, headshot);
    }

    static boolean attributeSucceeds(double chance, double roll) {
        return Double.isFinite(chance) && chance > 0.0 && chance <= 1.0
                && Double.isFinite(roll) && roll >= 0.0 && roll < 1.0
                && roll < chance;
    }

    static boolean headLossSucceeds(MeleeReference reference, int powerRank,
            int attributeRank, double chance, double roll) {
        return headLossSucceeds(reference, powerRank, attributeRank, 0, chance, roll);
    }

    /**
     * The Power path, when eligible, decides with its own rule and ignores the attribute and
     * medicine paths. Otherwise one of those paths must qualify and the roll must fall below the
     * chance.
     */
    static boolean headLossSucceeds(MeleeReference reference, int powerRank,
            int attributeRank, int medicineRank, double chance, double roll) {
        return PowerHeadLossRules.eligible(reference, powerRank)
                ? PowerHeadLossRules.succeeds(chance, roll)
                : (admits(reference, attributeRank)
                || medicineSource(reference, medicineRank) > 0.0)
                && attributeSucceeds(chance, roll);
    }

    /**
     * Guards array indexing in `dismemberSource` and the rank passed to `AttributeHeadshotRules`.
     */
    private static void requireRank(int rank) {
        if (rank < MIN_RANK || rank > MAX_RANK) {
            throw new IllegalArgumentException("attribute rank outside 1..10");
        }
    }

    private static void requireMedicine(int rank) {
        if (rank < 0 || rank > 5) throw new IllegalArgumentException("field medicine rank outside 0..5");
    }
}
