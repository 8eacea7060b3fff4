/*
 * Rules for the Quick Recovery guard cooldown: which damage qualifies, whether a cooldown is
 * running, and how a state copy carrying a new cooldown status is made and recognised.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.data.ActiveStatus;
import com.ixnovik.survival.data.SurvivalState;

import java.util.ArrayList;

import net.minecraft.resources.Identifier;

public final class QuickRecoveryGuardRules {
    public static final Identifier COOLDOWN = Identifier.fromNamespaceAndPath("b7_survival", "quick_recovery_guard_cooldown");
    /**
     * At 20 ticks per second this is 1200 ticks, one minute.
     */
    public static final int COOLDOWN_TICKS = 20 * 60;

    private QuickRecoveryGuardRules() {
    }

    /**
     * Only ranks 4 and 5 qualify, and only for finite positive damage.
     */
    public static boolean eligibleDamage(int rank, float final_) {
        return rank >= 4
                && rank <= 5
                && Float.isFinite(final_)
                && final_ > 0.0F;
    }

    public static boolean coolingDown(SurvivalState input) {
        // Any status with the cooldown id and ticks left counts; entries at zero or fewer ticks
        // are ignored.
        return input.statuses().stream().anyMatch(status -> status.id().equals(COOLDOWN) && status.remainingTicks() > 0);
    }

    public static SurvivalState reserve(SurvivalState input) {
        // Null is returned for a missing state, a schema other than 3, a running cooldown, or 32
        // or more statuses. For example, a state with 31 statuses becomes 32 after the add.
        if (input == null || input.schemaVersion() != 3 || coolingDown(input)
                || input.statuses().size() >= 32) {
            return null;
        }
        ArrayList<ActiveStatus> statuses = new ArrayList<>(input.statuses());
        statuses.add(new ActiveStatus(COOLDOWN, COOLDOWN_TICKS, 0));
        // Every other field is carried over unchanged; only the status list differs.
        return new SurvivalState(
                input.schemaVersion(),
                input.hydration(),
                input.maxHydration(),
                input.bodyTemperature(),
                input.environmentTemperature(),
                input.wetness(),
                input.stamina(),
                input.maxStamina(),
                input.fullness(),
                input.maxFullness(),
                input.healReserve(),
                input.healPerSecond(),
                input.radiation(),
                input.smell(),
                input.staminaRegenDelay(),
                statuses,
                input.injury());
    }

    /// True when the state holds exactly one freshly added cooldown status.
    public static boolean hasReservation(SurvivalState state) {
        // A null state, which is what reserve returns on refusal, fails, as do states with zero or
        // several matching entries.
        return state != null && state.statuses().stream()
                .filter(status -> status.id().equals(COOLDOWN))
                .filter(status -> status.remainingTicks() == COOLDOWN_TICKS && status.amplifier() == 0)
                .count() == 1L;
    }
}
