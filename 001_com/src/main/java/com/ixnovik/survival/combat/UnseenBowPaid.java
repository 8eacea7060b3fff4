/*
 * Builds a combat recovery observation from a matching pair of skill-rank and progression
 * snapshots, or returns null. The active check runs before the first read and after each read, so
 * a deactivation part way through discards everything read so far.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;

final class UnseenBowPaid {
    private UnseenBowPaid() {
    }

    static CombatRecoveryRules.Observation read(ServerPlayer player, BooleanSupplier active) {
        if (!active.getAsBoolean()) {
            return null;
        }
        Optional<CharacterSkillRanks.Snapshot> before =
                CharacterProgressionApi.skillRanksSnapshot(player.level().getServer(), player.getUUID());
        if (!active.getAsBoolean() || before.isEmpty()) {
            return null;
        }
        Optional<CharacterProgressionApi.Snapshot> progression = CharacterProgressionApi.snapshot(player.getUUID());
        if (!active.getAsBoolean() || progression.isEmpty()) {
            return null;
        }
        // Re-read the skill ranks so a change between the two reads is detected
        Optional<CharacterSkillRanks.Snapshot> after =
                CharacterProgressionApi.skillRanksSnapshot(player.level().getServer(), player.getUUID());
        // Null unless both rank reads are equal and the ranks' owner revision equals the
        // progression revision, so the two snapshots describe the same state.
        if (!active.getAsBoolean() || after.isEmpty() || !before.equals(after)
                || after.orElseThrow().ownerRevision() != progression.orElseThrow().revision()) {
            return null;
        }
        return new CombatRecoveryRules.Observation(after.orElseThrow(), progression.orElseThrow());
    }
}
