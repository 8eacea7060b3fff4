/*
 * Stateless rule checks for a bleed effect applied by melee hits: which weapons qualify, how many
 * stacks a hit adds, whether stored bleed data may be refreshed, how a receipt is validated, and
 * how a per-pulse value and slowdown are scaled. Ranks come from the observation's skill ranks,
 * and a null observation counts as rank 0.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;

import java.util.UUID;

final class CuttingBleedRules
{
    /**
     * Shared window length for effectMatches and live; 20 * 20 gives 400.
     */
    static final int DURATION = 20 * 20;

    // Stacks added per application when the secondary flag is set, indexed by rank.
    private static final int[] SECONDARY = {
        0, 2, 3, 4, 4, 5
    };

    private CuttingBleedRules()
    {
    }

    static boolean family(final MeleeReference reference)
    {
        // A missing role becomes null, so it never matches and the result is false.
        return MeleeSkillRules.role(reference).orElse(null) == CharacterSkillRanks.Role.CUTTING_WORK;
    }

    static boolean spearEligible(final MeleeReference reference, final CombatRecoveryRules.Observation observation, final boolean rifle)
    {
        // Probes spearStacks from zero, so only a non-rifle attack with field-foresight rank 3 to
        // 5 qualifies.
        return MeleeSkillRules.role(reference).orElse(null) == CharacterSkillRanks.Role.LONG_REACH
            && spearStacks(0, spearRank(observation), rifle) == 1;
    }

    static int spearRank(final CombatRecoveryRules.Observation observation)
    {
        return observation == null ? 0 : observation.ranks().rank(CharacterSkillRanks.Role.FIELD_FORESIGHT);
    }

    static int spearStacks(final int current, final int rank, final boolean rifle)
    {
        // A spear bleed never exceeds one stack: rank 4 with current 1 gives 1, while current 2 or
        // a rifle gives 0.
        return !rifle && rank >= 3 && rank <= 5 && current >= 0 && current <= 1 ? 1 : 0;
    }

    static boolean canRefresh(final boolean spear, final CuttingBleedData data, final UUID uuid)
    {
        return canRefresh(spear, false, data, uuid);
    }

    static boolean canRefresh(final boolean spear, final boolean rifle, final CuttingBleedData data, final UUID uuid)
    {
        // Spear plus rifle is always refused. Null data allows a refresh. Existing data must match
        // both flags, and spear or rifle data must also belong to the same actor.
        return (!spear || !rifle) && (data == null || data.spear() == spear && data.rifle() == rifle && (!spear && !rifle || data.actor().equals(uuid)));
    }

    static boolean receiptValid(final boolean spear, final int count, final CombatRecoveryRules.Observation observation)
    {
        // A non-spear count must lie in 1..2+rank, so rank 3 accepts 1 to 5.
        return spear ? spearStacks(0, spearRank(observation), false) == 1 && count == 1 : rank(observation) >= 1 && count >= 1 && count <= 2 + rank(observation);
    }

    static int creditLimit(final boolean spear)
    {
        return spear ? 30 : 210;
    }

    static double ownedSlowdown(final CuttingBleedData data)
    {
        return !data.spear() && !data.rifle() ? slowdown(rank(data.owner())) : 0.0D;
    }

    static int rank(final CombatRecoveryRules.Observation observation)
    {
        return observation == null ? 0 : observation.ranks().rank(CharacterSkillRanks.Role.CUTTING_WORK);
    }

    static int stacks(final int current, final int rank, final boolean secondary)
    {
        // Capped at 2+rank: rank 2, current 3 with secondary gives min(4, 3+3) = 4. Out-of-range
        // input gives 0.
        return rank >= 1 && rank <= 5 && current >= 0 && current <= 7 ? Math.min(2 + rank, current + (secondary ? SECONDARY[rank] : 1)) : 0;
    }

    static double slowdown(final int rank)
    {
        // Ranks 1-2 give 0.10, 3-4 give 0.15 and 5 gives 0.20.
        return rank >= 1 && rank <= 5 ? rank < 3 ? 0.10D : rank < 5 ? 0.15D : 0.20D : 0.0D;
    }

    static float pulse(final int limit, final float max, final float value)
    {
        // Scales only when max is bitwise 1.0: limit 210 and value 0.5 give 1.05. Any other input
        // returns the value unchanged.
        return limit >= 0 && limit <= 210 && Float.floatToIntBits(max) == Float.floatToIntBits(1.0F) && Float.isFinite(value) && value >= 0.0F && value <= max
            ? (float) (limit * 0.01D * (value / max))
            : value;
    }

    static boolean effectMatches(final Object owner, final Object actor, final int now, final int started, final int stage, final boolean exact)
    {
        // Exact mode needs started equal to now. Otherwise owner and actor must be the same
        // reference and now at most one step after started.
        return actor != null && started >= 1 && started <= DURATION && stage == 0 && (exact ? started == now : owner == actor && started <= now && now - started <= 1);
    }

    // The window must span exactly DURATION and contain the [from, to] range.
    static boolean live(final long start, final long end, final long from, final long to)
    {
        return start >= 0 && end >= start && end - start == DURATION && from >= start && to >= from && to <= end;
    }
}
