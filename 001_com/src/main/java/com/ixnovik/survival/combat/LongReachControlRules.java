/*
 * Sets the eligibility and win rules for long-reach control. Only main-hand stone, iron or steel
 * spear references with a LONG_REACH rank from 1 to 5 qualify.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

final class LongReachControlRules {

    static final int DURATION = 6000;

    private LongReachControlRules() {
    }

    static boolean family(MeleeReference reference) {
        return reference == MeleeReferences.STONE_SPEAR
                || reference == MeleeReferences.IRON_SPEAR
                || reference == MeleeReferences.STEEL_SPEAR;
    }

    /**
     * A null observation counts as rank 0, which makes it ineligible.
     */
    static int rank(CombatRecoveryRules.Observation observation) {
        return observation == null ? 0 : observation.ranks().rank(CharacterSkillRanks.Role.LONG_REACH);
    }

    static boolean eligible(
            MeleeReference reference, boolean mainHand, CombatRecoveryRules.Observation observation
    ) {
        int rank = rank(observation);
        return mainHand && family(reference) && rank >= 1 && rank <= 5;
    }

    /**
     * The win chance is rank × 20 out of rolls 0 to 99. Rank 3 wins on rolls 0 to 59 (60%), and
     * rank 5 wins on every valid roll.
     */
    static boolean wins(int rank, int rankRoll) {
        return rank >= 1 && rank <= 5 && rankRoll >= 0 && rankRoll < 100 && rankRoll < rank * 20;
    }
}
