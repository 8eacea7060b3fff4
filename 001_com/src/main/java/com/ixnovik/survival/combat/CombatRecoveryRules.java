/*
 * Decides whether combat recovery and bleeding removal apply, based on pairs of skill-rank and
 * progression-ledger observations, and bounds the health a recovery may restore. compatible
 * accepts a later observation only if the skill catalog and ranks are identical and progression
 * has not moved backwards. needsKill and removesBleeding read ranks from these observations, while
 * requestedHealth works on plain numbers.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Objects;

/** Pure admission and bounds for combat recovery. */
public final class CombatRecoveryRules
{
    private CombatRecoveryRules() { }

    /**
     * True when either the COMBAT_RECOVERY or the HARDY_RESERVE rank is above zero; null gives
     * false.
     */
    static boolean needsKill(Observation observation)
    {
        return observation != null && (observation.ranks()
                .rank(CharacterSkillRanks.Role.COMBAT_RECOVERY) > 0
                || observation.ranks().rank(CharacterSkillRanks.Role.HARDY_RESERVE) > 0);
    }

    /**
     * Needs a compatible pair and a HARDY_RESERVE rank of at least 1 in the later observation.
     */
    static boolean removesBleeding(Observation start, Observation after)
    {
        return compatible(start, after) && after.ranks()
                .rank(CharacterSkillRanks.Role.HARDY_RESERVE) >= 1;
    }

    public static boolean compatible(Observation start, Observation after)
    {
        if(start == null || after == null) return false;
        CharacterSkillRanks.Snapshot startRanks = start.ranks();
        CharacterSkillRanks.Snapshot afterRanks = after.ranks();
        CharacterProgressionApi.Snapshot startLedger = start.ledger();
        CharacterProgressionApi.Snapshot afterLedger = after.ledger();
        // Catalog id, version and rank map must be unchanged; owner revision, lifetime XP, level
        // and earned points may only grow; spent points must be equal. For example, earned 5 with
        // 2 available and earned 6 with 3 available both spend 3, so that pair passes this check.
        if(!startRanks.catalogId().equals(afterRanks.catalogId())
                || startRanks.catalogVersion() != afterRanks.catalogVersion()
                || !startRanks.ranks().equals(afterRanks.ranks())
                || afterRanks.ownerRevision() < startRanks.ownerRevision()
                || afterLedger.lifetimeXp() < startLedger.lifetimeXp()
                || afterLedger.level() < startLedger.level()
                || afterLedger.earnedLevelPoints() < startLedger.earnedLevelPoints()
                || spent(startLedger) != spent(afterLedger)) return false;
        // A newer revision is accepted if XP moved, or otherwise if every other ledger field is unchanged.
        return afterRanks.ownerRevision() == startRanks.ownerRevision()
                ? startLedger.equals(afterLedger)
                : afterLedger.lifetimeXp() != startLedger.lifetimeXp()
                        || afterLedger.level() == startLedger.level() && afterLedger.xpInLevel()
                                == startLedger.xpInLevel()
                        && afterLedger.xpForNextLevel() == startLedger.xpForNextLevel()
                        && afterLedger.earnedLevelPoints()
                                == startLedger.earnedLevelPoints()
                        && afterLedger.availableLevelPoints()
                                == startLedger.availableLevelPoints();
    }

    private static int spent(CharacterProgressionApi.Snapshot ledger)
    {
        // Spent points are earned minus available level points.
        return ledger.earnedLevelPoints() - ledger.availableLevelPoints();
    }

    static float requestedHealth(int combatRecovery, float health, float max)
    {
        // Returns 0 unless the rank is 1 to 5, both values are finite, and health is positive and
        // below max. Otherwise it heals 2/5 per rank, capped at the missing health: rank 3 at 10
        // of 20 gives min(10, 1.2) = 1.2, while at 19.5 of 20 it gives 0.5.
        if(combatRecovery < 1 || combatRecovery > 5 || !Float.isFinite(health)
                || !Float.isFinite(max) || health <= 0 || max <= health) return 0;
        float requested = (float) Math.min((double) max - health, 2.0 * combatRecovery / 5.0);
        // If adding the amount in float arithmetic would not change health, 0 is returned instead.
        return health + requested > health ? requested : 0;
    }

    public record Observation(CharacterSkillRanks.Snapshot ranks,
            CharacterProgressionApi.Snapshot ledger)
    {
        public Observation
        {
            Objects.requireNonNull(ranks);
            Objects.requireNonNull(ledger);
            // The rank snapshot's owner revision must equal the ledger revision, so both halves of
            // an observation describe the same state.
            if(ranks.ownerRevision() != ledger.revision())
                throw new IllegalArgumentException("Incoherent recovery observation");
        }
    }
}
