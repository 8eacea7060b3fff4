/*
 * Snapshots one bunker door movement started by a player and lets timed movement sounds be claimed
 * against it. currentOwner re-checks that the player, its connection, the door block entity and
 * the block state at master all still match the snapshot. claim requires that check plus a
 * matching tick, then validates the requested sound against the door kind's motion schedule and
 * marks its gate in the bitmask. complete reports whether every gate for the movement's direction
 * has been claimed.
 */
package com.ixnovik.survival.port;

import de.calsator.deko.DekoDoors;
import de.calsator.deko.bunker.BunkerDoorBlock;
import de.calsator.deko.bunker.BunkerDoorBlockEntity;
import de.calsator.deko.bunker.BunkerDoorKind;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Serverseitige Bindung einer Bunkertuer-Bewegung an Blockentity, Art, Start,
 * Richtung, Ziel und Spielerverbindung. Nur solange diese Bindung gilt, koennen
 * die einzelnen Bewegungsgeraeusche einmalig beansprucht werden.
 */
public final class BunkerLateMovement {

    public final BunkerDoorBlockEntity door;
    public final ServerLevel level;
    public final BlockPos master;
    public final BunkerDoorBlock block;
    public final BunkerDoorKind kind;
    public final Direction facing;
    public final long start;
    public final boolean opening;
    public final ServerPlayer actor;
    public final ServerGamePacketListenerImpl connection;
    public final UUID id;

    /**
     * Starts at start. claim needs lastTick equal to the current game time and lastTick - start
     * equal to elapsed. With elapsed > 0, nothing succeeds until code outside this class moves
     * lastTick forward.
     */
    public long lastTick;
    // Bitmaske der bereits beanspruchten Geraeusch-Stufen.
    public int claimed;

    public BunkerLateMovement(BunkerDoorBlockEntity door,
                              ServerLevel level,
                              BlockPos master,
                              BunkerDoorBlock block,
                              BunkerDoorKind kind,
                              Direction facing,
                              long start,
                              boolean opening,
                              ServerPlayer actor,
                              ServerGamePacketListenerImpl connection,
                              UUID id) {
        this.door = door;
        this.level = level;
        // Keeps an immutable copy, so a mutable position passed in cannot later shift the stored
        // master.
        this.master = master.immutable();
        this.block = block;
        this.kind = kind;
        this.facing = facing;
        this.start = start;
        this.opening = opening;
        this.actor = actor;
        this.connection = connection;
        this.id = id;
        this.lastTick = start;
    }

    public boolean currentOwner() {
        // The chain short-circuits on the first failing check. master.getX() >> 4 is the chunk
        // coordinate, and the shift rounds down: x -17 gives chunk -2.
        if (!level.getServer().isSameThread()
                || actor.level() != level
                || actor.connection != connection
                || connection == null
                || actor.hasDisconnected()
                || !connection.isAcceptingMessages()
                || !actor.getUUID().equals(id)
                || level.getServer().getPlayerList().getPlayer(id) != actor
                || !actor.isAlive()
                || actor.isRemoved()
                || door.isRemoved()
                || door.getLevel() != level
                || !door.getBlockPos().equals(master)
                || !level.getChunkSource().hasChunk(master.getX() >> 4, master.getZ() >> 4)
                || level.getBlockEntity(master) != door
                || door.kind() != kind
                || door.startTick() != start
                || door.isOpen() != opening) {
            return false;
        }
        // Reached only after all entity checks pass, including the loaded-chunk check, before the
        // state at master is read.
        BlockState state = level.getBlockState(master);
        return state.getBlock() == block
                && state.getValue(BunkerDoorBlock.PART) == 0
                && state.getValue(BunkerDoorBlock.FACING) == facing
                && !state.getValue(BunkerDoorBlock.OPEN);
    }

    /**
     * gate is a bit index into claimed. Each gate can be claimed once per movement, and only at
     * the exact elapsed tick its schedule names, with exactly matching sound, pitch and volume.
     */
    public boolean claim(long elapsed, int gate, SoundEvent sound, float pitch, float volume) {
        if (elapsed <= 0L
                || level.getGameTime() != lastTick
                || lastTick - start != elapsed
                || !currentOwner()
                || (claimed & (1 << gate)) != 0) {
            return false;
        }
        boolean valid = switch (gate) {
            // For gate 0, opening only, the target tick is unlockEnd - 3 clamped at 0, so
            // unlockEnd 10 needs elapsed 7. A clamped 0 cannot match, because elapsed > 0 was
            // required above.
            case 0 -> opening
                    && elapsed == Math.max(0, kind.motion().unlockEnd() - 3)
                    && sound == DekoDoors.MECH_UNLOCK.get()
                    && pitch == 1.4f && volume == 1f;
            // Gate 1 selects the move sound by move length. For example, moveStart 5 and moveEnd
            // 25 need elapsed 5 and the sound for a 20-tick move.
            case 1 -> opening
                    && elapsed == kind.motion().moveStart()
                    && sound == DekoDoors.mechanicalMove(true,
                            kind.motion().moveEnd() - kind.motion().moveStart()).get()
                    && pitch == 1.5f && volume == 1f;
            // Gate 3 is the closing counterpart of gate 0, using lockEnd and volume 0.9.
            case 3 -> !opening
                    && elapsed == Math.max(0, kind.motion().lockEnd() - 3)
                    && sound == DekoDoors.MECH_UNLOCK.get()
                    && pitch == 1.4f && volume == 0.9f;
            // Any other gate number, including 2, is rejected and sets no bit.
            default -> false;
        };
        if (valid) {
            // For example, gate 3 sets bit value 8.
            claimed |= 1 << gate;
        }
        return valid;
    }

    public boolean complete() {
        // Mask 3 means gates 0 and 1 are both claimed; 8 is gate 3 alone.
        return opening ? (claimed & 3) == 3 : (claimed & 8) != 0;
    }
}
