/*
 * Guards a one-time bleed effect tied to a rifle shot. The constructor keeps the emitted
 * observation only for an eligible weapon and ranks, confirm checks it once against the gunfight
 * observation, and claim hands it out at most once. read builds an observation from rank and
 * progression snapshots and returns null if they change, the gunfight stops being valid or a
 * nested read happens.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.weapon.PrecisionRifleCalibrationRules;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class RifleBleedClaim {
    // Marks a read in progress on this thread so that nested reads invalidate it.
    private static final ThreadLocal<ReadFrame> READING = new ThreadLocal<>();

    private final CombatRecoveryRules.Observation emitted;
    private boolean confirmed;
    private boolean spent;
    private boolean invalid;

    public RifleBleedClaim(String weaponIdentifier, CombatRecoveryRules.Observation emitted) {
        // An ineligible weapon or rank set leaves emitted null.
        this.emitted = emitted != null && eligible(weaponIdentifier, emitted.ranks())
                ? emitted : null;
    }

    /**
     * Eligible means a weapon PrecisionRifleCalibrationRules supports and a FIELD_FORESIGHT rank
     * of at least 3.
     */
    public static boolean eligible(String weaponIdentifier,
            CharacterSkillRanks.Snapshot ranks) {
        return PrecisionRifleCalibrationRules.supports(weaponIdentifier)
                && ranks != null
                && ranks.rank(CharacterSkillRanks.Role.FIELD_FORESIGHT) >= 3;
    }

    public CombatRecoveryRules.Observation emitted() {
        return emitted;
    }

    public void confirm(boolean fired,
            CombatRecoveryRules.Observation gunfight) {
        // confirm works once: a second call, or a call after spending or invalidation, invalidates
        // the claim permanently.
        if (confirmed || spent || invalid) {
            invalid = true;
            return;
        }
        confirmed = fired && CombatRecoveryRules.compatible(emitted, gunfight)
                && emitted.ranks().rank(CharacterSkillRanks.Role.FIELD_FORESIGHT)
                >= 3;
        // A failed confirmation is also permanent.
        if (!confirmed) invalid = true;
    }

    public boolean valid() {
        return confirmed && !invalid;
    }

    /**
     * Returns true exactly once for a confirmed, valid claim and false on every later call.
     */
    public boolean claim() {
        if (!valid() || spent) return false;
        spent = true;
        return true;
    }

    public void invalidate() {
        invalid = true;
    }

    /**
     * Returns null whenever a consistent observation cannot be taken.
     */
    public static CombatRecoveryRules.Observation read(
            Supplier<CharacterSkillRanks.Snapshot> ranks,
            Supplier<CharacterProgressionApi.Snapshot> progression,
            BooleanSupplier gunfightStillValid) {
        // A read started inside another read on this thread marks the outer frame invalid, so both
        // return null.
        if (READING.get() != null) {
            READING.get().invalid = true;
            return null;
        }
        ReadFrame frame = new ReadFrame();
        READING.set(frame);
        try {
            if (!gunfightStillValid.getAsBoolean() || frame.invalid) return null;
            CharacterSkillRanks.Snapshot first = ranks.get();
            if (first == null || !gunfightStillValid.getAsBoolean() || frame.invalid) {
                return null;
            }
            CharacterProgressionApi.Snapshot progress = progression.get();
            if (progress == null || !gunfightStillValid.getAsBoolean() || frame.invalid) {
                return null;
            }
            // Ranks are read twice to make sure they did not change around the progression read.
            CharacterSkillRanks.Snapshot second = ranks.get();
            // The rank snapshot's ownerRevision must equal the progression revision, tying both
            // reads to the same state.
            if (second == null || !first.equals(second)
                    || second.ownerRevision() != progress.revision()
                    || !gunfightStillValid.getAsBoolean() || frame.invalid) return null;
            return new CombatRecoveryRules.Observation(second, progress);
        } catch (RuntimeException unavailable) {
            return null;
        } finally {
            // Cleared on every path so the next read on this thread starts fresh.
            READING.remove();
        }
    }

    private static final class ReadFrame {
        boolean invalid;
    }
}
