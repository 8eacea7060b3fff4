/*
 * Holds stateless melee skill rules: which skill role a weapon reference belongs to, how rank
 * lowers stamina cost, and the additive damage bonuses the damage scope applies. Every damage rule
 * returns its input unchanged when a precondition fails or when the result would be non-finite or
 * above 2048, so calls can be chained. Ranks run from 0 to 5: requireRank throws outside that
 * range, while the stunned-club and foresight rules simply skip.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.Optional;

public final class MeleeSkillRules {
    /** Stamina reduction in percent, indexed by rank 0..5. */
    private static final int[] NORMAL = {0, 8, 15, 20, 25, 25};
    /**
     * Extra reduction added on top of NORMAL when the clock is suppressed.
     */
    private static final int[] SECONDARY = {0, 7, 15, 20, 25, 25};

    private MeleeSkillRules() {}

    /**
     * References are matched by identity, and any reference outside these groups, null included,
     * has no role.
     */
    public static Optional<CharacterSkillRanks.Role> role(MeleeReference reference) {
        if (reference == MeleeReferences.WOODEN_CLUB || reference == MeleeReferences.BASEBALL_BAT
                || reference == MeleeReferences.STEEL_CLUB)
            return Optional.of(CharacterSkillRanks.Role.FIRM_SWING);
        if (reference == MeleeReferences.STONE_SLEDGEHAMMER
                || reference == MeleeReferences.IRON_SLEDGEHAMMER
                || reference == MeleeReferences.STEEL_SLEDGEHAMMER)
            return Optional.of(CharacterSkillRanks.Role.HEAVY_IMPACT);
        if (reference == MeleeReferences.BONE_KNIFE || reference == MeleeReferences.HUNTING_KNIFE
                || reference == MeleeReferences.MACHETE)
            return Optional.of(CharacterSkillRanks.Role.CUTTING_WORK);
        if (reference == MeleeReferences.STONE_SPEAR || reference == MeleeReferences.IRON_SPEAR
                || reference == MeleeReferences.STEEL_SPEAR)
            return Optional.of(CharacterSkillRanks.Role.LONG_REACH);
        if (reference == MeleeReferences.STONE_AXE || reference == MeleeReferences.IRON_FIREAXE
                || reference == MeleeReferences.STEEL_AXE || reference == MeleeReferences.IRON_PICKAXE
                || reference == MeleeReferences.STEEL_PICKAXE || reference == MeleeReferences.STONE_SHOVEL
                || reference == MeleeReferences.IRON_SHOVEL || reference == MeleeReferences.STEEL_SHOVEL
                || reference == MeleeReferences.CLAW_HAMMER)
            return Optional.of(CharacterSkillRanks.Role.TOOL_DRIVE);
        if (reference == MeleeReferences.PIPE_BATON || reference == MeleeReferences.STUN_BATON)
            return Optional.of(CharacterSkillRanks.Role.SHOCK_HANDLING);
        if (reference == MeleeReferences.SALVAGE_WRENCH)
            return Optional.of(CharacterSkillRanks.Role.CAREFUL_STRIPPING);
        return Optional.empty();
    }

    /** Tool, baton and wrench roles ignore the tier multiplier. */
    static double entityReferenceDamage(MeleeReference reference, double multiplier) {
        CharacterSkillRanks.Role role = role(reference).orElse(null);
        return reference.entityDamage(role != CharacterSkillRanks.Role.TOOL_DRIVE
                && role != CharacterSkillRanks.Role.SHOCK_HANDLING
                && role != CharacterSkillRanks.Role.CAREFUL_STRIPPING ? multiplier : 1.0, false);
    }

    /**
     * Example: a base of 10 at rank 3 with the clock suppressed loses 20 + 20 = 40 percent, giving
     * 6.0, and rank 5 with the clock suppressed halves the cost. A negative or non-finite cost
     * throws.
     */
    public static float stamina(float base, int rank, boolean suppressedClock) {
        requireRank(rank);
        if (!Float.isFinite(base) || base < 0.0F) throw new IllegalArgumentException("cost");
        int percent = NORMAL[rank] + (suppressedClock ? SECONDARY[rank] : 0);
        return (float) (base * (100 - percent) / 100.0);
    }

    /**
     * Adds half a reference-times-power unit for tool-drive weapons from rank 3.
     */
    static double powerReserveBonus(MeleeReference reference, int rank) {
        requireRank(rank);
        return role(reference).orElse(null) == CharacterSkillRanks.Role.TOOL_DRIVE && rank >= 3
                ? 0.5 : 0.0;
    }

    /**
     * With no reference there is no reserve bonus, since a null reference has no role.
     */
    static float append(float incoming, double referenceMc, int rank, double power) {
        return append(incoming, referenceMc, rank, power, null, 0);
    }

    static float append(float incoming, double referenceMc, int rank, double power,
                        MeleeReference reference, int powerReserveRank) {
        requireRank(rank);
        // This is computed before the input checks, so a power-reserve rank outside 0..5 throws
        // even when the bonus would be skipped.
        double reserveBonus = powerReserveBonus(reference, powerReserveRank);
        if (!Float.isFinite(incoming) || incoming <= 0.0F || !Double.isFinite(referenceMc)
                || referenceMc <= 0.0 || !Double.isFinite(power) || power < 1.0) return incoming;
        // Example: incoming 6, reference 4, power 1.5 and rank 3 add 1.8, giving 7.8, and a
        // tool-drive reserve of 0.5 adds another 3.0. A sum above 2048 returns the incoming amount
        // untouched rather than clamping it.
        double appended = incoming + referenceMc * power * rank / 10.0
                + referenceMc * power * reserveBonus;
        return Double.isFinite(appended) && appended <= 2048.0 ? (float) appended : incoming;
    }

    static float appendStunnedClub(float incoming, double referenceMc, int rank,
                                   double power, MeleeReference reference, boolean stunned) {
        if (!stunned || role(reference).orElse(null) != CharacterSkillRanks.Role.FIRM_SWING
                || rank < 1 || rank > 5 || !Float.isFinite(incoming) || incoming <= 0.0F
                || !Double.isFinite(referenceMc) || referenceMc <= 0.0
                || !Double.isFinite(power) || power < 1.0) return incoming;
        // Adds reference times power times 0.4 per rank, so rank 5 with reference 4 and power 1
        // adds 8.
        double appended = incoming + referenceMc * power * (0.8 * rank / 2.0);
        return Double.isFinite(appended) && appended <= 2048.0 ? (float) appended : incoming;
    }

    static boolean runningSpearMovement(boolean sprinting, boolean vehicle, boolean water,
                                        boolean lava, double dx, double dz) {
        // Requires some finite horizontal movement, so a player flagged as sprinting while
        // standing still does not count.
        return sprinting && !vehicle && !water && !lava && Double.isFinite(dx) && Double.isFinite(dz)
                && (dx != 0.0 || dz != 0.0);
    }

    static float appendFieldForesight(float incoming, double referenceMc, int rank,
                                      double power, MeleeReference reference,
                                      boolean execution, boolean runningSpear) {
        if (!execution || !runningSpear || rank < 4 || rank > 5
                || role(reference).orElse(null) != CharacterSkillRanks.Role.LONG_REACH
                || !Float.isFinite(incoming) || incoming <= 0.0F
                || !Double.isFinite(referenceMc) || referenceMc <= 0.0
                || !Double.isFinite(power) || power < 1.0) return incoming;
        // Adds a flat quarter of reference times power, so reference 4 at power 2 adds 2.
        double appended = incoming + referenceMc * power * 0.25;
        return Double.isFinite(appended) && appended <= 2048.0 ? (float) appended : incoming;
    }

    private static void requireRank(int rank) {
        if (rank < 0 || rank > 5) throw new IllegalArgumentException("melee skill rank");
    }
}
