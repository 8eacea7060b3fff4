/*
 * Pure rules over BodyInjuryState: contact risk, the outcome of one contact roll, per-tick
 * recovery, and raising the treatment rate. Each method first checks the state and throws on an
 * invalid one. The constructor positions used here are: a leading 1, work ticks, treatment rate,
 * critical permille, critical window ticks and decay phase.
 */
package com.ixnovik.survival.injury;

import com.ixnovik.survival.data.BodyInjuryState;

import java.util.Objects;

public final class BodyInjuryRules {
    public static final int HIT_WORK = 36_000;

    private BodyInjuryRules() {
    }

    private static BodyInjuryState valid(BodyInjuryState state) {
        Objects.requireNonNull(state);
        if (!state.valid()) {
            throw new IllegalArgumentException("Invalid injury state");
        }
        return state;
    }

    private static int exposed(BodyInjuryState state) {
        if (state.criticalWindowTicks() == 0) {
            return 0;
        }
        // Applies only while a critical window is open. A permille of 0 becomes 310, 500 becomes
        // 690, and the result is capped at 1100.
        return Math.min(1_100, state.criticalPermille() + (state.criticalPermille() == 0 ? 310 : 190));
    }

    public static double risk(BodyInjuryState state) {
        valid(state);
        // Capped to 1000 before scaling. An exposed value of 310 gives about 0.0848, and 1000
        // gives the full factor, about 0.2736.
        return Math.min(1_000, exposed(state)) / 1_000d * 0.27358490566037735D;
    }

    public static BodyInjuryState contact(BodyInjuryState state, double random) {
        valid(state);
        double chance = risk(state);
        // The draw is checked only when risk is positive, so callers may pass 0 when there is no
        // chance.
        if (chance > 0D && (!Double.isFinite(random) || random < 0D || random >= 1D)) {
            throw new IllegalArgumentException("Invalid injury random draw");
        }
        // A hit adds HIT_WORK up to 144000, resets the rate to 1 and clears the critical window. A
        // miss raises permille to the exposed value and reopens a 300-tick window, keeping the
        // phase only if a window was already open.
        if (chance > 0D && random < chance) {
            int work = Math.min(144_000, state.workTicks() + HIT_WORK);
            return new BodyInjuryState(1, work, 1, 0, 0, 0);
        }
        return new BodyInjuryState(1, state.workTicks(), state.treatmentRate(),
                exposed(state), 300,
                state.criticalWindowTicks() == 0 ? 0 : state.decayPhase());
    }

    public static BodyInjuryState tick(BodyInjuryState state, boolean powerReserve) {
        valid(state);
        if (!state.active()) {
            return state;
        }
        // Power reserve doubles treatment. For example, 36000 work at rate 3 drops to 35994.
        int work = Math.max(0, state.workTicks() - state.treatmentRate() * (powerReserve ? 2 : 1));
        int critical = Math.max(0, state.criticalWindowTicks() - 1);
        int phase = critical > 0 ? state.decayPhase() + 1 : 0;
        int permille = critical > 0 ? state.criticalPermille() : 0;
        // Every 20 ticks inside a window the permille drops by 3. When the window closes, phase
        // and permille reset to 0.
        if (phase == 20) {
            phase = 0;
            permille = Math.max(0, permille - 3);
        }
        if (work == 0 && critical == 0) {
            return BodyInjuryState.NONE;
        }
        return new BodyInjuryState(1, work,
                work == 0 ? 1 : state.treatmentRate(), permille, critical, phase);
    }

    public static BodyInjuryState treat(BodyInjuryState state, int rate) {
        valid(state);
        if (rate != 3 && rate != 4) {
            throw new IllegalArgumentException("Treatment rate");
        }
        // Only rates 3 and 4 are accepted, and treatment never lowers the current rate.
        if (!state.injured() || rate <= state.treatmentRate()) {
            return state;
        }
        return new BodyInjuryState(1, state.workTicks(), rate,
                state.criticalPermille(), state.criticalWindowTicks(), state.decayPhase());
    }
}
