/*
 * Computes the volume of a block sound sent to one acting player, returning a reduced value only
 * while that player is sneaking and crouching on foot in ordinary survival play. The actor's
 * connection, tick and position are captured before the reduction is asked for and compared again
 * afterwards. A result is used only if nothing changed during the call.
 */
package com.ixnovik.survival.engine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** Reduces outgoing door-effect volume for the exact actor; non-actors keep the vanilla packet value. */
public final class ActorDoorPacketQuietNoise {
    /**
     * Set while a volume call runs on this thread, so a nested call sees it and returns the volume
     * unchanged.
     */
    private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

    private ActorDoorPacketQuietNoise() {
    }

    public static float volume(ServerPlayer actor, ServerLevel sourceLevel, BlockPos pos,
            Holder<SoundEvent> sound, SoundSource source,
            double eventX, double eventY, double eventZ, float volume, float pitch) {
        if (actor == null || sourceLevel == null || pos == null || sound == null
                || source != SoundSource.BLOCKS || !Float.isFinite(volume) || volume <= 0.0F
                || !Float.isFinite(pitch) || !Double.isFinite(eventX) || !Double.isFinite(eventY)
                || !Double.isFinite(eventZ) || Boolean.TRUE.equals(READING.get())) {
            return volume;
        }
        READING.set(true);
        try {
            // Comparing this copy with pos later shows whether a mutable position changed during
            // the call.
            BlockPos immutable = pos.immutable();
            ServerGamePacketListenerImpl connection = actor.connection;
            int tick = actor.tickCount;
            double x = actor.getX();
            double y = actor.getY();
            double z = actor.getZ();
            if (!packetPosition(immutable, eventX, eventY, eventZ) || !immutable.equals(pos)
                    || !current(actor, sourceLevel, connection, tick, x, y, z)) {
                return volume;
            }
            float reduced = QuietPresenceNoise.playerSoundVolume(actor, sourceLevel, connection, tick, volume);
            // The reduction is accepted only if it is finite and between 0 and the original
            // volume: with volume 1.0, a result of 0.4 is used, but 1.2 or NaN gives back 1.0.
            return packetPosition(immutable, eventX, eventY, eventZ) && immutable.equals(pos)
                    && current(actor, sourceLevel, connection, tick, x, y, z)
                    && Float.isFinite(reduced) && reduced >= 0.0F && reduced <= volume ? reduced : volume;
        } finally {
            // Clears the guard on every exit, including exceptions, so later calls on this thread
            // are not skipped.
            READING.remove();
        }
    }

    /**
     * The event coordinates must be exactly the block's centre; for block (10, 64, -3) that is
     * (10.5, 64.5, -2.5).
     */
    private static boolean packetPosition(BlockPos pos, double x, double y, double z) {
        return Double.compare(x, pos.getX() + 0.5D) == 0
                && Double.compare(y, pos.getY() + 0.5D) == 0
                && Double.compare(z, pos.getZ() + 0.5D) == 0;
    }

    private static boolean current(ServerPlayer actor, ServerLevel sourceLevel,
            ServerGamePacketListenerImpl connection, int tickCount, double x, double y, double z) {
        return connection != null && connection.player == actor && sourceLevel.getServer().isSameThread()
                && actor.level() == sourceLevel && actor.connection == connection && actor.tickCount == tickCount
                && sourceLevel.getServer().getPlayerList().getPlayer(actor.getUUID()) == actor
                && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Double.compare(x, actor.getX()) == 0 && Double.compare(y, actor.getY()) == 0
                && Double.compare(z, actor.getZ()) == 0 && actor.isAlive() && !actor.isRemoved()
                && !actor.isSpectator() && !actor.getAbilities().instabuild && !actor.getAbilities().flying
                && !actor.isPassenger() && !actor.isFallFlying() && !actor.isSleeping()
                && actor.isShiftKeyDown() && actor.isCrouching();
    }
}
