/*
 * Lowers the volume of a mechanical bunker door's sounds that play after the movement began, while
 * a sneaking player is still the attributed source. The caller passes the door's origin, kind,
 * facing, start tick, direction and elapsed ticks. These are validated against the live world by
 * current() once before and once after QuietPresenceNoise computes a reduced volume. Any mismatch,
 * bad input or out-of-range reduced value leaves the base volume unchanged.
 */
package com.ixnovik.survival.engine;

import de.calsator.deko.bunker.BunkerDoorBlock;
import de.calsator.deko.bunker.BunkerDoorBlockEntity;
import de.calsator.deko.bunker.BunkerDoorKind;
import de.calsator.deko.bunker.BunkerDoorShapes;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.state.BlockState;

public final class BunkerLateActionQuietNoise {
    /**
     * A same-thread re-entry guard: while a reduction is being computed here, a nested call
     * returns its base volume unchanged.
     */
    private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

    private BunkerLateActionQuietNoise() {
    }

    /**
     * The result is always either baseVolume or a finite value between 0 and baseVolume.
     */
    public static float volume(
            ServerPlayer player,
            ServerLevel level,
            BunkerDoorBlockEntity door,
            BlockPos origin,
            BunkerDoorBlock block,
            BunkerDoorKind kind,
            Direction facing,
            long startTick,
            boolean openTransition,
            long elapsedTicks,
            BlockPos attributedPosition,
            float baseVolume
    ) {
        // elapsedTicks must fall within the movement's length for this direction. If
        // totalTicks(openTransition) is 20, then ticks 1 to 20 qualify, while tick 0, which is the
        // start tick itself, and tick 21 return baseVolume.
        if (!Float.isFinite(baseVolume)
                || baseVolume <= 0.0F
                || Boolean.TRUE.equals(READING.get())
                || player == null
                || level == null
                || door == null
                || origin == null
                || block == null
                || kind == null
                || facing == null
                || attributedPosition == null
                || !kind.mechanical()
                || elapsedTicks <= 0L
                || elapsedTicks > kind.motion().totalTicks(openTransition)) {
            return baseVolume;
        }

        ServerGamePacketListenerImpl packetListener = player.connection;
        UUID playerId = player.getUUID();
        int clientTick = player.tickCount;
        // The game time is captured once, so both checks compare against the same tick and a tick
        // that advances during the computation invalidates the result.
        long gameTime = level.getGameTime();
        Pose pose = player.getPose();
        double playerX = player.getX();
        double playerY = player.getY();
        double playerZ = player.getZ();
        if (!current(
                player,
                level,
                packetListener,
                playerId,
                clientTick,
                pose,
                playerX,
                playerY,
                playerZ,
                door,
                origin,
                block,
                kind,
                facing,
                startTick,
                openTransition,
                elapsedTicks,
                attributedPosition,
                gameTime
        )) {
            return baseVolume;
        }

        // Cleared in finally, so an exception from the external call cannot leave this thread
        // permanently unreduced.
        READING.set(Boolean.TRUE);
        try {
            float canonical = QuietPresenceNoise.playerSoundVolume(
                    player,
                    level,
                    packetListener,
                    clientTick,
                    baseVolume
            );
            // Re-validated after the external call, because the reduced value is only meaningful
            // for the exact player and door state it was computed for.
            if (!current(
                    player,
                    level,
                    packetListener,
                    playerId,
                    clientTick,
                    pose,
                    playerX,
                    playerY,
                    playerZ,
                    door,
                    origin,
                    block,
                    kind,
                    facing,
                    startTick,
                    openTransition,
                    elapsedTicks,
                    attributedPosition,
                    gameTime
            )) {
                return baseVolume;
            }
            // An out-of-range or non-finite reduction is discarded rather than clamped.
            return Float.isFinite(canonical)
                    && canonical >= 0.0F
                    && canonical <= baseVolume
                    ? canonical
                    : baseVolume;
        } finally {
            READING.remove();
        }
    }

    /**
     * The player must be connected, registered, unchanged and sneaking, and the door must be at
     * the stated tick of its movement.
     */
    private static boolean current(
            ServerPlayer player,
            ServerLevel level,
            ServerGamePacketListenerImpl packetListener,
            UUID playerId,
            int clientTick,
            Pose pose,
            double playerX,
            double playerY,
            double playerZ,
            BunkerDoorBlockEntity door,
            BlockPos origin,
            BunkerDoorBlock block,
            BunkerDoorKind kind,
            Direction facing,
            long startTick,
            boolean openTransition,
            long elapsedTicks,
            BlockPos attributedPosition,
            long gameTime
    ) {
        // gameTime - startTick must equal elapsedTicks exactly; for example, a start of 100 and an
        // elapsed count of 3 require a game time of 103. The connection must still accept
        // messages, and the door's block entity must still be at origin in a loaded chunk with the
        // same kind, start tick and open flag.
        if (!level.getServer().isSameThread()
                || player.level() != level
                || player.connection != packetListener
                || packetListener == null
                || player.hasDisconnected()
                || !packetListener.isAcceptingMessages()
                || !player.getUUID().equals(playerId)
                || level.getServer().getPlayerList().getPlayer(playerId) != player
                || player.tickCount != clientTick
                || !player.isAlive()
                || player.isRemoved()
                || player.isSpectator()
                || player.getAbilities().instabuild
                || player.getAbilities().flying
                || player.isPassenger()
                || player.isFallFlying()
                || player.isSleeping()
                || !player.isShiftKeyDown()
                || !player.isCrouching()
                || player.getPose() != pose
                || !Double.isFinite(playerX)
                || !Double.isFinite(playerY)
                || !Double.isFinite(playerZ)
                || player.getX() != playerX
                || player.getY() != playerY
                || player.getZ() != playerZ
                || level.getGameTime() != gameTime
                || gameTime < startTick
                || gameTime - startTick != elapsedTicks
                || door.getLevel() != level
                || door.isRemoved()
                || !door.getBlockPos().equals(origin)
                || !level.getChunkSource().hasChunk(
                        origin.getX() >> 4,
                        origin.getZ() >> 4)
                || level.getBlockEntity(origin) != door
                || door.kind() != kind
                || door.startTick() != startTick
                || door.isOpen() != openTransition) {
            return false;
        }
        // The live block at origin must be the same block, be part 0, face the given direction and
        // not be marked OPEN. The attributed position must be the centre cell, offset (width - 1)
        // / 2 from origin along the facing.
        BlockState state = level.getBlockState(origin);
        return state.getBlock() == block
                && state.getValue(BunkerDoorBlock.PART) == 0
                && state.getValue(BunkerDoorBlock.FACING) == facing
                && !state.getValue(BunkerDoorBlock.OPEN)
                && attributedPosition.equals(origin.offset(
                        BunkerDoorShapes.cellOffset(facing, (kind.width() - 1) / 2, 0, 0)));
    }
}
