/*
 * Decides the volume of block sounds made by a sneaking server player, returning either the
 * incoming volume or a lower one from QuietPresenceNoise.playerSoundVolume. Both entry points
 * follow the same order: reject bad or re-entrant input, snapshot the player's connection, tick
 * and position, check that snapshot, ask for the new volume, then check the snapshot again. The
 * new volume is used only if the player is unchanged after the call and the volume did not rise.
 * The READING flag is shared by both methods, so a nested call on the same thread always keeps the
 * volume it was given.
 */
package com.ixnovik.survival.engine;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;

/**
 * Handles server-sound calls that include the placing entity directly and
 * block-context calls resolved by Minecraft through that same player.
 */
public final class DirectLevelQuietNoise {
    /**
     * Per-thread re-entry flag; while it is set, any call on that thread returns the volume
     * untouched, and `finally` always removes it so a thrown exception cannot leave it set.
     */
    private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

    private DirectLevelQuietNoise() {
    }

    /**
     * Lowers only BLOCKS-category sounds with a finite, positive volume and a finite pitch whose
     * entity is the context's own ServerPlayer on a ServerLevel; every failed check returns
     * `volume` unchanged.
     */
    public static float placementVolume(BlockPlaceContext context, Level level, Entity entity, BlockPos pos,
            SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (!(entity instanceof ServerPlayer player) || !(level instanceof ServerLevel server)
                || pos == null || sound == null || source != SoundSource.BLOCKS
                || !Float.isFinite(volume) || volume <= 0.0F || !Float.isFinite(pitch) || Boolean.TRUE.equals(READING.get())) {
            return volume;
        }
        READING.set(true);
        try {
            // These values are captured before any other call, so `current` can later detect
            // whether the player's connection, tick or exact coordinates changed while the volume
            // was being worked out.
            BlockPos exact = pos.immutable();
            var expectedConnection = player.connection;
            int tick = player.tickCount;
            double x = player.getX();
            double y = player.getY();
            double z = player.getZ();
            if (!placementBound(context, player, server, exact) || !exact.equals(pos)
                    || !current(player, server, expectedConnection, tick, x, y, z)) {
                return volume;
            }

            float next = QuietPresenceNoise.playerSoundVolume(player, server, expectedConnection, tick, volume);
            // The placement, position and player checks run again after the lookup because that
            // call runs other code; if any check now fails, or the result is louder, the original
            // volume is returned.
            return placementBound(context, player, server, exact) && exact.equals(pos)
                    && current(player, server, expectedConnection, tick, x, y, z) && reduced(volume, next)
                    ? next : volume;
        } finally {
            READING.remove();
        }
    }

    /**
     * Same flow as placementVolume, but instead of a placement context it requires the source
     * player, level and position to be the same entity, level and block as the sound's own.
     */
    public static float doorVolume(Entity sourcePlayer, Level sourceLevel, BlockPos sourcePos,
            Level level, Entity entity, BlockPos pos, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        if (!(sourcePlayer instanceof ServerPlayer player) || sourcePlayer != entity
                || sourceLevel != level || !(level instanceof ServerLevel server)
                || sourcePos == null || pos == null || sound == null || source != SoundSource.BLOCKS
                || !Float.isFinite(volume) || volume <= 0.0F || !Float.isFinite(pitch)
                || Boolean.TRUE.equals(READING.get())) {
            return volume;
        }
        READING.set(true);
        try {
            BlockPos exact = pos.immutable();
            var expectedConnection = player.connection;
            int tick = player.tickCount;
            double x = player.getX();
            double y = player.getY();
            double z = player.getZ();
            if (!exact.equals(sourcePos) || !exact.equals(pos)
                    || !current(player, server, expectedConnection, tick, x, y, z)) {
                return volume;
            }

            float next = QuietPresenceNoise.playerSoundVolume(player, server, expectedConnection, tick, volume);
            return exact.equals(sourcePos) && exact.equals(pos)
                    && current(player, server, expectedConnection, tick, x, y, z) && reduced(volume, next)
                    ? next : volume;
        } finally {
            READING.remove();
        }
    }

    private static boolean placementBound(BlockPlaceContext context, ServerPlayer player,
            ServerLevel level, BlockPos pos) {
        return context != null && context.getPlayer() == player && context.getLevel() == level
                && pos.equals(context.getClickedPos());
    }

    /**
     * Besides identity checks, this requires the server thread, the same connection, tick and
     * bit-for-bit coordinates, and a living, non-spectator player who is not in creative build
     * mode, flying, riding, gliding or sleeping, and who is both holding sneak and crouching.
     */
    private static boolean current(ServerPlayer player, ServerLevel level,
            ServerGamePacketListenerImpl connection, int tick,
            double x, double y, double z) {
        return connection != null && connection.player == player && level.getServer().isSameThread()
                && player.level() == level && player.connection == connection && player.tickCount == tick
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Double.compare(x, player.getX()) == 0
                && Double.compare(y, player.getY()) == 0
                && Double.compare(z, player.getZ()) == 0
                && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && !player.getAbilities().instabuild && !player.getAbilities().flying
                && !player.isPassenger() && !player.isFallFlying() && !player.isSleeping()
                && player.isShiftKeyDown() && player.isCrouching();
    }

    /**
     * Accepts only finite, non-negative results no louder than before: reduced(1.0, 0.4) is true,
     * while reduced(1.0, 1.2) and reduced(1.0, NaN) are both false.
     */
    private static boolean reduced(float original, float next) {
        return Float.isFinite(next) && next >= 0.0F && next <= original;
    }
}
