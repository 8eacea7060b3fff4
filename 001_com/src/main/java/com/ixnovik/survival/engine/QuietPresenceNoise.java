/*
 * Scales down a sneaking player's sound volume by their QUIET_PRESENCE rank. This covers sound
 * events raised at the player and direct volume queries from OwnMissionQuietNoise. Each path
 * snapshots level, connection and tick, confirms with current that the player still qualifies, and
 * reads the rank snapshot twice. It rechecks, and only then reduces the volume. A thread-local
 * flag blocks nested reads on the same thread, and any failed check leaves the volume as it was.
 */
package com.ixnovik.survival.engine;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import de.calsator.neofab.neoforge.event.PlayLevelSoundEvent;

/** Reduces the volume of sounds made by a sneaking player according to their quiet-presence rank. */
final class QuietPresenceNoise {
    private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

    private QuietPresenceNoise() {
    }

    static void apply(PlayLevelSoundEvent.AtEntity event, ServerPlayer player) {
        var level = player.level();
        var connection = player.connection;
        int tick = player.tickCount;
        // Captured before the lookup; if another handler changes the event volume during the
        // lookup, the Float.compare check below abandons the reduction.
        float before = event.getNewVolume();
        if (event.getEntity() != player || event.getLevel() != level
                || event.isCanceled() || !Float.isFinite(before) || before <= 0.0F
                || Boolean.TRUE.equals(READING.get())
                || !current(player, level, connection, tick)) {
            return;
        }
        READING.set(true);
        try {
            // The ranks are read twice and used only when both reads agree.
            var first = CharacterProgressionApi.skillRanksSnapshot(
                    level.getServer(), player.getUUID());
            var second = CharacterProgressionApi.skillRanksSnapshot(
                    level.getServer(), player.getUUID());
            if (first.isEmpty() || !first.equals(second)
                    || !current(player, level, connection, tick)
                    || event.isCanceled() || event.getEntity() != player
                    || event.getLevel() != level
                    || Float.compare(before, event.getNewVolume()) != 0) {
                return;
            }
            // Rank 0 leaves the event untouched; a rank outside 0 to 5 makes remainingVolume
            // throw, which propagates after READING is cleared.
            int rank = first.orElseThrow().rank(CharacterSkillRanks.Role.QUIET_PRESENCE);
            if (rank > 0) {
                event.setNewVolume(remainingVolume(before, rank));
            }
        } finally {
            READING.remove();
        }
    }

    /** Quiet-presence volume for the player's own sound, or the original volume if it can't be confirmed. */
    static float playerSoundVolume(
            ServerPlayer player, ServerLevel level, ServerGamePacketListenerImpl connection,
            int tick, float volume) {
        // Same checks as apply but without an event, returning volume unchanged wherever apply
        // would simply return.
        if (!Float.isFinite(volume) || volume <= 0.0F || Boolean.TRUE.equals(READING.get())
                || !current(player, level, connection, tick)) {
            return volume;
        }
        READING.set(true);
        try {
            var first = CharacterProgressionApi.skillRanksSnapshot(
                    level.getServer(), player.getUUID());
            var second = CharacterProgressionApi.skillRanksSnapshot(
                    level.getServer(), player.getUUID());
            if (first.isEmpty() || !first.equals(second)
                    || !current(player, level, connection, tick)) {
                return volume;
            }
            int rank = first.orElseThrow().rank(CharacterSkillRanks.Role.QUIET_PRESENCE);
            return rank > 0 ? remainingVolume(volume, rank) : volume;
        } finally {
            READING.remove();
        }
    }

    private static boolean current(
            ServerPlayer player, ServerLevel level, ServerGamePacketListenerImpl connection, int tick) {
        // Position, pose and UUID are not compared with a snapshot here; the matching tick count
        // shows the player has not been ticked since the snapshot.
        return level.getServer().isSameThread() && player.level() == level
                && player.connection == connection && player.tickCount == tick
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && !player.getAbilities().instabuild && !player.getAbilities().flying
                && !player.isPassenger() && !player.isFallFlying() && !player.isSleeping()
                && player.isShiftKeyDown() && player.isCrouching();
    }

    /** Original volume times 1.0, .9, .8, .7, .6, then .5. */
    static float remainingVolume(float originalVolume, int rank) {
        if (!Float.isFinite(originalVolume) || originalVolume < 0.0F || rank < 0 || rank > 5) {
            throw new IllegalArgumentException("quiet player sound");
        }
        // For example rank 3 gives 1.0 times 0.7, that is 0.7, and rank 5 halves the volume.
        return rank == 0 ? originalVolume : originalVolume * (1.0F - 0.1F * rank);
    }
}
