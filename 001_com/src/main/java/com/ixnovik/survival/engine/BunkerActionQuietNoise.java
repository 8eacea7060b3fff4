/*
 * Decides how loud a bunker door's own block sound should be when a sneaking player triggers it,
 * returning a volume no greater than the requested one. The public entry points pick the door
 * family (non-mechanical doors at any movement, mechanical doors only when closing), and the
 * shared path takes a snapshot of the player and the door. It checks that snapshot with current()
 * before and after asking QuietPresenceNoise for a reduced volume. The reduced value is used only
 * if both checks pass, and every rejection falls back to the unchanged base volume. READING stops
 * the calculation from re-entering itself on the same thread.
 */
package com.ixnovik.survival.engine;

import de.calsator.deko.bunker.BunkerDoorBlock;
import de.calsator.deko.bunker.BunkerDoorBlockEntity;
import de.calsator.deko.bunker.BunkerDoorKind;
import de.calsator.deko.bunker.BunkerDoorShapes;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public final class BunkerActionQuietNoise {
    /**
     * Set only while QuietPresenceNoise.playerSoundVolume runs. A nested call on the same thread
     * sees TRUE and returns its base volume untouched, so one door sound is reduced at most once.
     */
    private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

    private BunkerActionQuietNoise() {
    }

    /**
     * For doors whose kind is not mechanical, whether they are opening or closing; mechanical
     * kinds get the base volume back.
     */
    public static float modernVolume(
            BunkerDoorBlockEntity door,
            Player player,
            ServerLevel emitterLevel,
            ServerLevel targetLevel,
            Entity source,
            BlockPos pos,
            SoundEvent event,
            SoundSource category,
            float baseVolume,
            float pitch
    ) {
        return volume(door, player, emitterLevel, targetLevel, source, pos, event,
                category, baseVolume, pitch, false);
    }

    /**
     * For mechanical doors only, and only when the door is not open, so the closing transition;
     * any other door returns baseVolume.
     */
    public static float closingVolume(
            BunkerDoorBlockEntity door,
            Player player,
            ServerLevel emitterLevel,
            ServerLevel targetLevel,
            Entity source,
            BlockPos pos,
            SoundEvent event,
            SoundSource category,
            float baseVolume,
            float pitch
    ) {
        return volume(door, player, emitterLevel, targetLevel, source, pos, event,
                category, baseVolume, pitch, true);
    }

    /**
     * Every exit returns either baseVolume or a value in the range 0 to baseVolume, so the caller
     * can never end up louder than it asked for.
     */
    private static float volume(
            BunkerDoorBlockEntity door,
            Player player,
            ServerLevel emitterLevel,
            ServerLevel targetLevel,
            Entity source,
            BlockPos pos,
            SoundEvent event,
            SoundSource category,
            float baseVolume,
            float pitch,
            boolean closing
    ) {
        // The sound must be a non-entity BLOCKS sound played in the same level it is heard in,
        // with a positive, finite volume and a finite pitch. The emitter-versus-target comparison
        // comes first, so two null levels pass it and are then caught by the null check.
        if (door == null
                || !(player instanceof ServerPlayer serverPlayer)
                || emitterLevel != targetLevel
                || targetLevel == null
                || source != null
                || pos == null
                || event == null
                || category != SoundSource.BLOCKS
                || !Float.isFinite(baseVolume)
                || baseVolume <= 0.0F
                || !Float.isFinite(pitch)
                || Boolean.TRUE.equals(READING.get())) {
            return baseVolume;
        }
        ServerLevel level = targetLevel;
        // Player identity, connection, tick, pose and position are captured once here so current()
        // can later confirm that none of them moved while the volume was being computed.
        MinecraftServer server = targetLevel.getServer();
        ServerGamePacketListenerImpl packetListener = serverPlayer.connection;
        UUID playerId = serverPlayer.getUUID();
        int clientTick = serverPlayer.tickCount;
        Pose pose = serverPlayer.getPose();
        double playerX = serverPlayer.getX();
        double playerY = serverPlayer.getY();
        double playerZ = serverPlayer.getZ();

        // Immutable copies, so a mutable position passed in and changed later cannot also change
        // the snapshot it is compared against.
        BlockPos doorPos = door.getBlockPos().immutable();
        BlockPos expectedSoundPos = pos.immutable();
        BlockState blockState = door.getBlockState();
        if (!(blockState.getBlock() instanceof BunkerDoorBlock block)) {
            return baseVolume;
        }
        BunkerDoorKind kind = block.kind();
        boolean openTransition = door.isOpen();
        long startTick = door.startTick();
        // openTransition is the door's open flag at this moment; a mechanical door counts as
        // closing only when that flag is false.
        if (closing) {
            if (!kind.mechanical() || openTransition) {
                return baseVolume;
            }
        } else if (kind.mechanical()) {
            return baseVolume;
        }
        // This first check rejects stale or unsuitable requests before any reduction work is done.
        if (!current(
                serverPlayer,
                targetLevel,
                server,
                packetListener,
                playerId,
                clientTick,
                pose,
                playerX,
                playerY,
                playerZ,
                door,
                doorPos,
                expectedSoundPos,
                pos,
                blockState,
                kind,
                openTransition,
                startTick
        )) {
            return baseVolume;
        }

        // The flag is set just around the external call and always removed in finally, even if the
        // call throws, so it never leaks into later sounds on this thread.
        READING.set(true);
        try {
            float canonical = QuietPresenceNoise.playerSoundVolume(
                    serverPlayer,
                    level,
                    packetListener,
                    clientTick,
                    baseVolume
            );
            // This second check repeats the first against the same snapshot. The canonical value
            // is accepted only if nothing changed during the call and it lies between 0 and
            // baseVolume; for example, 0.3 against a base of 1.0 is used, while 1.2 or NaN falls
            // back to 1.0.
            return current(
                    serverPlayer,
                    level,
                    server,
                    packetListener,
                    playerId,
                    clientTick,
                    pose,
                    playerX,
                            playerY,
                            playerZ,
                            door,
                            doorPos,
                            expectedSoundPos,
                            pos,
                            blockState,
                            kind,
                            openTransition,
                            startTick
            ) && Float.isFinite(canonical)
                    && canonical >= 0.0F
                    && canonical <= baseVolume
                    ? canonical
                    : baseVolume;
        } finally {
            READING.remove();
        }
    }

    /**
     * Returns true only if the captured snapshot still matches the live player and door, and the
     * sound sits on the door's centre cell.
     */
    private static boolean current(
            ServerPlayer serverPlayer,
            ServerLevel level,
            MinecraftServer server,
            ServerGamePacketListenerImpl packetListener,
            UUID playerId,
            int clientTick,
            Pose pose,
            double playerX,
            double playerY,
            double playerZ,
            BunkerDoorBlockEntity door,
            BlockPos doorPos,
            BlockPos expectedSoundPos,
            BlockPos soundPos,
            BlockState blockState,
            BunkerDoorKind kind,
            boolean openTransition,
            long startTick
    ) {
        // Requires the server thread, the same connected and registered player with unchanged
        // tick, pose and exact coordinates, and a survival-style player who is sneaking and
        // crouching. The door block entity must be unchanged and in a loaded chunk, and the game
        // time must equal the door's start tick, meaning the movement began this tick.
        if (server == null
                || level.getServer() != server
                || !server.isSameThread()
                || packetListener == null
                || packetListener.player != serverPlayer
                || serverPlayer.connection != packetListener
                || serverPlayer.level() != level
                || playerId == null
                || !playerId.equals(serverPlayer.getUUID())
                || server.getPlayerList().getPlayer(playerId) != serverPlayer
                || serverPlayer.tickCount != clientTick
                || pose == null
                || serverPlayer.getPose() != pose
                || !Double.isFinite(playerX)
                || !Double.isFinite(playerY)
                || !Double.isFinite(playerZ)
                || Double.compare(playerX, serverPlayer.getX()) != 0
                || Double.compare(playerY, serverPlayer.getY()) != 0
                || Double.compare(playerZ, serverPlayer.getZ()) != 0
                || !serverPlayer.isAlive()
                || serverPlayer.isRemoved()
                || serverPlayer.isSpectator()
                || serverPlayer.getAbilities().instabuild
                || serverPlayer.getAbilities().flying
                || serverPlayer.isPassenger()
                || serverPlayer.isFallFlying()
                || serverPlayer.isSleeping()
                || !serverPlayer.isShiftKeyDown()
                || !serverPlayer.isCrouching()
                || door.getLevel() != level
                || door.isRemoved()
                || !doorPos.equals(door.getBlockPos())
                || !level.getChunkSource().hasChunk(
                        doorPos.getX() >> 4,
                        doorPos.getZ() >> 4)
                || level.getBlockEntity(doorPos) != door
                || door.getBlockState() != blockState
                || door.kind() != kind
                || door.isOpen() != openTransition
                || door.startTick() != startTick
                || level.getGameTime() != startTick
                || !expectedSoundPos.equals(soundPos)) {
            return false;
        }
        // The centre cell lies (width - 1) / 2 cells from the origin along the facing, using
        // integer division. A width of 3 gives 1 and a width of 4 also gives 1, while a width of 1
        // means the origin itself.
        BlockPos doorCenter = doorPos.offset(BunkerDoorShapes.cellOffset(
                blockState.getValue(BunkerDoorBlock.FACING),
                (kind.width() - 1) / 2,
                0,
                0
        ));
        return expectedSoundPos.equals(doorCenter);
    }
}
