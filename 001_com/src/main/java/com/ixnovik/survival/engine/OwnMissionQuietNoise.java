/*
 * Lowers the volume of block sounds a sneaking player causes by delegating to QuietPresenceNoise,
 * but only after confirming the sound comes from that player at that spot. Both public entry
 * points funnel into volume. It snapshots the player's server, connection, UUID, tick, pose and
 * coordinates, and checks them with current before and after the rank lookup. It falls back to the
 * unchanged volume on any mismatch. A thread-local READING flag makes re-entrant calls on the same
 * thread return the volume untouched.
 */
package com.ixnovik.survival.engine;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

/** Server-authoritative quiet-presence for this mod's discovery/mutation sounds. */
public final class OwnMissionQuietNoise {
    /**
     * Set only while volume is computing a reduction; absent means no read is in progress on this
     * thread.
     */
    private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

    private OwnMissionQuietNoise() {
    }

    /**
     * Applies quiet-presence to a block sound the player makes in their own level. Returns the
     * original volume whenever the reduction cannot be confirmed.
     */
    public static float assemblyVolume(
            Entity entity, Level level, BlockPos pos, Level sourceLevel, Entity sourceEntity,
            BlockPos sourcePos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // assemblyVolume adds no checks of its own; all filtering happens in volume.
        return volume(
                entity, level, pos, sourceLevel, sourceEntity, sourcePos, sound, source, volume, pitch);
    }

    /** Applies quiet-presence to a hatch sound, checked against the block below the hatch. */
    public static float hatchVolume(
            ServerPlayer actor, ServerLevel level, BlockPos outerPos,
            ServerLevel frozenServer, Entity sourceEntity, BlockPos crossDimensionBlockPos,
            SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The hatch path must come from the level passed as frozenServer, with no source entity, a
        // block sound, and a positive finite volume.
        if (actor == null || level != frozenServer || sourceEntity != null || outerPos == null
                || crossDimensionBlockPos == null || sound == null || source != SoundSource.BLOCKS
                || !Float.isFinite(volume) || volume <= 0.0F || !Float.isFinite(pitch)) {
            return volume;
        }
        // The immutable copies are compared with the passed positions before and after the call,
        // so a position that changes while volume runs yields the original volume.
        var outer = outerPos.immutable();
        var lower = crossDimensionBlockPos.immutable();
        if (!outer.equals(outerPos) || !lower.equals(crossDimensionBlockPos)) {
            return volume;
        }
        // The sound is checked at the block below outerPos, so volume reduces it only when
        // crossDimensionBlockPos is that same lower block; otherwise its position test fails and
        // the volume comes back unchanged.
        var outline = volume(actor, level, outerPos.below(), frozenServer, sourceEntity,
                crossDimensionBlockPos, sound, source, volume, pitch);
        // The result is accepted only between 0 and the original volume, so this path can never
        // make the sound louder.
        return outer.equals(outerPos) && lower.equals(crossDimensionBlockPos)
                && Float.isFinite(outline) && outline >= 0.0F && outline <= volume ? outline : volume;
    }

    private static float volume(
            Entity entity, Level level, BlockPos pos, Level sourceLevel, Entity sourceEntity,
            BlockPos sourcePos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only a block sound from a player in their own server level, with no source entity and
        // matching positions, qualifies.
        if (!(entity instanceof ServerPlayer player) || sourceEntity != null || level != sourceLevel
                || !(sourceLevel instanceof ServerLevel serverLevel)
                || pos == null || sourcePos == null || !pos.equals(sourcePos)
                || sound == null
                || source != SoundSource.BLOCKS
                || !Float.isFinite(volume) || volume <= 0.0F || !Float.isFinite(pitch)) {
            return volume;
        }
        // Snapshot the player's identity and position; the guard stops nested reads on this thread.
        var server = serverLevel.getServer();
        var connection = player.connection;
        var uuid = player.getUUID();
        var tick = player.tickCount;
        var pose = player.getPose();
        var x = player.getX();
        var y = player.getY();
        var z = player.getZ();
        // The snapshot is verified right away, and a nested call on this thread is turned away by
        // the READING check before it reaches the rank lookup.
        if (!current(player, serverLevel, server, connection, uuid, tick, pose, x, y, z)
                || Boolean.TRUE.equals(READING.get())) {
            return volume;
        }
        // The flag is set before any outside call, so anything that re-enters volume on this
        // thread returns early; the finally block clears it even if the lookup throws.
        READING.set(true);
        try {
            var observedPos = pos.immutable();
            var observedSourcePos = sourcePos.immutable();
            // The positions may be mutable; any change or mismatch cancels the reduction.
            if (!observedPos.equals(pos) || !observedSourcePos.equals(sourcePos)
                    || !observedPos.equals(observedSourcePos)) {
                return volume;
            }
            // playerSoundVolume keeps its own READING flag and runs its own current check against
            // the snapshotted tick.
            var attenuated = QuietPresenceNoise.playerSoundVolume(
                    player, serverLevel, connection, tick, volume);
            // Only a finite result no louder than the original volume is accepted.
            return observedPos.equals(pos)
                    && observedSourcePos.equals(sourcePos)
                    && observedPos.equals(observedSourcePos)
                    && current(player, serverLevel, server, connection, uuid, tick, pose, x, y, z)
                    && Float.isFinite(attenuated) && attenuated >= 0.0F && attenuated <= volume
                    ? attenuated : volume;
        } finally {
            READING.remove();
        }
    }

    // The same connected, unmoved, sneaking player on the server thread as when snapshotted.
    private static boolean current(
            ServerPlayer player, ServerLevel serverLevel, MinecraftServer server,
            ServerGamePacketListenerImpl connection, UUID uuid, int tick,
            Pose pose, double x, double y, double z) {
        // Coordinates are compared with Double.compare, so any movement at all fails. The player
        // must also be on the server thread and listed under the same UUID. They must be alive and
        // not in instabuild, flying, riding, gliding, sleeping or spectating, and must be both
        // holding shift and crouching.
        return server != null && serverLevel.getServer() == server
                && server.isSameThread() && connection != null && connection.player == player
                && player.connection == connection && player.level() == serverLevel
                && uuid != null && uuid.equals(player.getUUID())
                && server.getPlayerList().getPlayer(uuid) == player
                && player.tickCount == tick
                && pose != null && player.getPose() == pose
                && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Double.compare(x, player.getX()) == 0
                && Double.compare(y, player.getY()) == 0
                && Double.compare(z, player.getZ()) == 0
                && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && !player.getAbilities().instabuild && !player.getAbilities().flying
                && !player.isPassenger() && !player.isFallFlying() && !player.isSleeping()
                && player.isShiftKeyDown() && player.isCrouching();
    }
}
