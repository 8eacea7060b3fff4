/*
 * Holds the numbers for kill stamina recovery: the amount per brawling rank, when a delayed
 * restore is due, and how a restore is applied.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.SurvivalStateEditor;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.Optional;

final class BrawlingKillStaminaRules {
    static final int DELAY_TICKS = 20;

    private BrawlingKillStaminaRules() {
    }

    static int amount(int rank) {
        return switch (rank) {
            case 3 -> 10;
            case 4 -> 20;
            case 5 -> 30;
            default -> 0;
        };
    }

    /**
     * Due 20 or more ticks after the kill: for a kill at 1000, tick 1019 is false and 1020 is
     * true, and a clock earlier than the kill is never due.
     */
    static boolean ready(long killedAt, long now) {
        return killedAt >= 0L && now >= killedAt
                && now - killedAt >= DELAY_TICKS;
    }

    static SurvivalState restore(SurvivalState existing,
            CharacterProgressionApi.VitalsSnapshot snapshot, float amount) {
        if (existing == null || snapshot == null || !Float.isFinite(amount) || amount <= 0f) {
            throw new IllegalArgumentException("trusted delayed stamina addition");
        }
        var editor = new SurvivalStateEditor(existing);
        // Applies the vitals-based stamina capacity first, then adds the amount in double capped
        // at Float.MAX_VALUE.
        CharacterStaminaCapacity.apply(editor, Optional.of(snapshot));
        editor.stamina = (float) Math.min(Float.MAX_VALUE,
                (double) editor.stamina + amount);
        return editor.build();
    }
}
