/*
 * Decides whether a mining action can be paid from stamina. The result is READY with the debited
 * state, UNAFFORDABLE, or REJECTED for malformed input. It works on a SurvivalStateEditor built
 * from the input state and lets CharacterStaminaCapacity adjust it from the vitals. It then clamps
 * stamina to the bonus-adjusted maximum and only then subtracts the cost.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.data.TimedBonusStatus;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.Objects;
import java.util.Optional;

final class NormalMiningDebitRules {
    private NormalMiningDebitRules() {
    }

    static Decision prepare(
            SurvivalState before,
            Optional<CharacterProgressionApi.VitalsSnapshot> vitals,
            float cost) {
        Objects.requireNonNull(before);
        Objects.requireNonNull(vitals);
        // Only schema version 3 with a positive finite cost and finite, non-negative stamina under
        // a positive finite maximum is considered; anything else is REJECTED rather than
        // UNAFFORDABLE.
        if (before.schemaVersion() != 3 || cost <= 0.0F || !Float.isFinite(cost)
                || !Float.isFinite(before.stamina())
                || before.stamina() < 0.0F
                || !Float.isFinite(before.maxStamina())
                || before.maxStamina() <= 0.0F) {
            return rejected();
        }
        var working = new SurvivalStateEditor(before);
        CharacterStaminaCapacity.apply(working, vitals);
        float usableMaximum = TimedBonusStatus.view(working.statuses)
                .effectiveMaxStamina(working.maxStamina);
        // Stamina above the usable ceiling cannot be spent; for example stamina 80 with a usable
        // maximum of 60 pays from 60.
        working.stamina = Math.min(working.stamina, usableMaximum);
        if (!Float.isFinite(working.stamina) || !Float.isFinite(usableMaximum)) {
            return rejected();
        }
        // Stamina exactly equal to the cost is affordable and leaves 0.
        if (working.stamina < cost) {
            return new Decision(Code.UNAFFORDABLE, Optional.empty());
        }
        float spent = working.stamina - cost;
        // If the cost is too small to change the float stamina, spent equals stamina and the debit
        // is rejected instead of being free.
        if (spent >= working.stamina || spent < 0.0F || !Float.isFinite(spent)) {
            return rejected();
        }
        working.stamina = spent;
        // Raises the regen delay to at least 22 without shortening a longer delay already pending.
        working.staminaRegenDelay = Math.max(working.staminaRegenDelay, 22);
        return new Decision(Code.READY, Optional.of(working.build()));
    }

    private static Decision rejected() {
        return new Decision(Code.REJECTED, Optional.empty());
    }

    enum Code {
        READY,
        UNAFFORDABLE,
        REJECTED
    }

    /**
     * The compact constructor enforces that a state is present exactly when the code is READY.
     */
    record Decision(Code code, Optional<SurvivalState> after) {
        Decision {
            Objects.requireNonNull(code);
            Objects.requireNonNull(after);
            if ((code == Code.READY) != after.isPresent()) {
                throw new IllegalArgumentException("Debit decision");
            }
        }
    }
}
