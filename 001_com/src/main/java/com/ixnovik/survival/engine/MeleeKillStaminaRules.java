/*
 * Lists the melee skill families that restore stamina after a kill, the amount for each rank, and
 * the 20-tick delay check. It also builds a new survival state with the capacity applied and the
 * amount added.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.SurvivalStateEditor;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;

/**
 * Rules for stamina restored a fixed delay after a melee kill.
 */
final class MeleeKillStaminaRules {
    static final int DELAY_TICKS = 20;

    private MeleeKillStaminaRules() {}

    static boolean family(CharacterSkillRanks.Role role) {
        return role == CharacterSkillRanks.Role.LONG_REACH
                || role == CharacterSkillRanks.Role.FIRM_SWING
                || role == CharacterSkillRanks.Role.HEAVY_IMPACT
                || role == CharacterSkillRanks.Role.CUTTING_WORK
                || role == CharacterSkillRanks.Role.SHOCK_HANDLING;
    }

    /**
     * Ranks 3, 4 and 5 give 10, 20 and 30; any other rank, or a non-melee family, gives 0.
     */
    static int amount(CharacterSkillRanks.Role family, int rank) {
        return family(family) ? switch (rank) {
            case 3 -> 10;
            case 4 -> 20;
            case 5 -> 30;
            default -> 0;
        } : 0;
    }

    /**
     * A kill at tick 100 is not ready at 119 and is ready at 120; a current tick earlier than the
     * kill tick is never ready.
     */
    static boolean ready(long killTick, long currentTick) {
        return killTick >= 0L && currentTick >= killTick && currentTick - killTick >= DELAY_TICKS;
    }

    /**
     * Throws on a null snapshot or capacity, or on an amount that is not positive and finite.
     * Capacity is applied before the amount is added, and the sum is capped at Float.MAX_VALUE by
     * doing the addition in double.
     */
    static SurvivalState restore(SurvivalState snapshot,
                                 CharacterProgressionApi.VitalsSnapshot capacity,
                                 float amount) {
        if (snapshot == null || capacity == null || !Float.isFinite(amount) || amount <= 0.0F) {
            throw new IllegalArgumentException("trusted delayed melee stamina addition");
        }
        SurvivalStateEditor editor = new SurvivalStateEditor(snapshot);
        CharacterStaminaCapacity.apply(editor, Optional.of(capacity));
        editor.stamina = (float)Math.min(Float.MAX_VALUE, (double)editor.stamina + amount);
        return editor.build();
    }
}
