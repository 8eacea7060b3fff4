/*
 * A one-way state machine for one shot's unseen-opening payout. The calls run confirm, then begin,
 * then consume, each allowed once; any repeat or out-of-order call sets invalid, which never
 * clears. consume returns the rank read from a fresh observation, and only if that observation is
 * still compatible with the emitted one.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Fail-closed owner for one bow shot. Any second claim, changed fact or
 * out-of-order call invalidates this shot for good.
 */
public final class UnseenBowClaim {
    private final CombatRecoveryRules.Observation emitted;
    private boolean confirmed, attempted, consumed, invalid;

    public UnseenBowClaim(CombatRecoveryRules.Observation emitted) {
        this.emitted = emitted;
    }

    /**
     * Requires a completed phase, an observation compatible with the emitted one and an emitted
     * unseen-opening rank above zero. Failing any of these invalidates the claim.
     */
    public void confirm(boolean phaseComplete, CombatRecoveryRules.Observation current) {
        if (confirmed || attempted || consumed || invalid) {
            invalid = true;
            return;
        }
        confirmed = phaseComplete && CombatRecoveryRules.compatible(emitted, current)
                && emitted.ranks().rank(CharacterSkillRanks.Role.UNSEEN_OPENING) > 0;
        if (!confirmed) invalid = true;
    }

    /**
     * A second begin invalidates the claim. A begin after a failed confirm marks the attempt,
     * invalidates the claim and returns false.
     */
    public boolean begin() {
        if (attempted || invalid) {
            invalid = true;
            return false;
        }
        attempted = true;
        if (!confirmed) invalid = true;
        return confirmed;
    }

    public boolean current() { return confirmed && attempted && !invalid; }
    public boolean usable() { return !invalid && !consumed; }
    public void invalidate() { invalid = true; }

    /**
     * Final execution edge: returns the unseen-opening rank to apply, or 0
     * when any observation is no longer current.
     */
    public int consume(Supplier<CombatRecoveryRules.Observation> current,
            BooleanSupplier canonicalEvidence,
            BooleanSupplier observationsCurrent) {
        if (!current() || consumed) { invalid = true; return 0; }
        consumed = true;
        // Mark before the supplier calls so re-entrant payment is impossible.
        try {
            // observationsCurrent and invalid are re-checked after every supplier call, because a
            // supplier may change the world or invalidate this claim re-entrantly.
            if (!observationsCurrent.getAsBoolean() || invalid) return 0;
            CombatRecoveryRules.Observation actual = current.get();
            if (!CombatRecoveryRules.compatible(emitted, actual)
                    || !observationsCurrent.getAsBoolean() || invalid) return 0;
            // The rank comes from the fresh observation, not the emitted one.
            return canonicalEvidence.getAsBoolean() && observationsCurrent.getAsBoolean() && !invalid
                    ? actual.ranks().rank(CharacterSkillRanks.Role.UNSEEN_OPENING) : 0;
        } catch (LinkageError | RuntimeException ignored) {
            invalid = true;
            return 0;
        }
    }
}
