/*
 * Lowers the volume of the delayed mechanical sounds a bunker door plays after a player toggles
 * it, by tracking that player-started movement until the sounds it expects have played. The toggle
 * wrapper records a Movement on the block entity when a successful outermost toggle leaves a
 * mechanical master part whose block state is not open and whose start tick is the current game
 * time. The serverTick wrapper then publishes that movement in a thread-local for each later,
 * consecutive tick. The wrapped playSound calls in mechanicalSounds ask BunkerLateActionQuietNoise
 * for a volume only when the thread-local, the instance field and an exact sound match all agree.
 * Any mismatch, exception or reload drops the movement, and sounds then play at their original
 * volume.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.engine.BunkerLateActionQuietNoise;
import com.ixnovik.survival.port.BunkerLateMovement;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = BunkerDoorBlockEntity.class, remap = false)
public abstract class BunkerLateActionQuietSoundMixin {
    /**
     * Set only while serverTick runs a later, consecutive tick of a tracked movement, and read by
     * dtc$emitLate. A non-null value on entry to serverTick means another late tick is already
     * running on this thread, and the new one is dropped.
     */
    @Unique private static final ThreadLocal<BunkerLateMovement> DTC_LATE_TICK = new ThreadLocal<>();
    /**
     * True while a quiet emission computes its volume, so a sound played from inside that
     * computation keeps its original volume.
     */
    @Unique private static final ThreadLocal<Boolean> DTC_LATE_EMITTING = new ThreadLocal<>();
    /**
     * The movement this door is tracking, or null. Every failed check clears it, and nothing is
     * re-bound until the next toggle.
     */
    @Unique private transient BunkerLateMovement dtc$lateMovement;
    /**
     * Bumped by every toggle and every load. Toggle compares its captured value after the original
     * call, so a nested toggle or a load during that call stops the binding.
     */
    @Unique private long dtc$lateEpoch;
    /**
     * Depth of toggle calls on this instance; only the outermost call, which sees 0, may bind a
     * movement.
     */
    @Unique private int dtc$lateProducerDepth;

    @WrapMethod(method = "toggle(Lnet/minecraft/world/entity/player/Player;)Z", remap = false, require = 1, expect = 1, allow = 1)
    private boolean dtc$bindSuccessfulAction(Player player, Operation<Boolean> original) {
        // Any earlier movement is dropped up front, so a new toggle replaces old tracking even
        // when it is rejected.
        dtc$lateMovement = null;
        long epoch = ++dtc$lateEpoch;
        // Post-increment: the outer call reads 0 and leaves 1, so an inner toggle reads 1 and
        // counts as nested.
        boolean nested = dtc$lateProducerDepth++ != 0;
        try {
            boolean accepted = original.call(player);
            if (accepted && !nested && dtc$lateEpoch == epoch && player instanceof ServerPlayer actor) {
                try {
                    BunkerDoorBlockEntity self = (BunkerDoorBlockEntity) (Object) this;
                    if (self.getLevel() instanceof ServerLevel level) {
                        BlockPos master = self.getBlockPos();
                        BlockState state = self.getBlockState();
                        // A start tick equal to the current game time shows that this toggle began
                        // the motion on this very tick.
                        if (state.getBlock() instanceof BunkerDoorBlock block
                                && self.kind().mechanical()
                                && state.getValue(BunkerDoorBlock.PART) == 0
                                && !state.getValue(BunkerDoorBlock.OPEN)
                                && self.startTick() == level.getGameTime()) {
                            BunkerLateMovement movement = new BunkerLateMovement(self, level, master, block, self.kind(),
                                    state.getValue(BunkerDoorBlock.FACING), self.startTick(), self.isOpen(),
                                    actor, actor.connection, actor.getUUID());
                            // The movement is kept only if every ownership check already passes at
                            // creation.
                            if (movement.currentOwner()) dtc$lateMovement = movement;
                        }
                    }
                } catch (RuntimeException ignored) {
                    dtc$lateMovement = null;
                }
            }
            return accepted;
        } finally { if (--dtc$lateProducerDepth != 0) dtc$lateMovement = null; }
    }

    @WrapMethod(method = "loadAdditional(Lnet/minecraft/world/level/storage/ValueInput;)V", remap = false, require = 1, expect = 1, allow = 1)
    private void dtc$discardLoadedOwner(ValueInput input, Operation<Void> original) {
        dtc$lateMovement = null;
        // Loading replaces the door's state, so tracking is dropped and the epoch bump makes an
        // in-flight toggle on this instance discard its result.
        dtc$lateEpoch++;
        original.call(input);
    }

    @WrapMethod(method = "serverTick(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lde/calsator/deko/bunker/BunkerDoorBlockEntity;)V", remap = false, require = 1, expect = 1, allow = 1)
    private static void dtc$bindScheduledEmission(Level level, BlockPos pos, BlockState state, BunkerDoorBlockEntity blockEntity, Operation<Void> original) {
        // The mixin's fields live on the block entity, so the cast reaches this door's tracking
        // state.
        BunkerLateActionQuietSoundMixin self = (BunkerLateActionQuietSoundMixin) (Object) blockEntity;
        BunkerLateMovement movement = self.dtc$lateMovement;
        boolean exact = false;
        try {
            if (movement != null) {
                long wall = movement.level.getGameTime();
                // Ticks since the movement started; for example, start 100 and game time 103 give
                // offset 3.
                long offset = wall - movement.start;
                // The movement is dropped if it is nested, if the level, position or block differ,
                // if ownership is lost, if the offset is outside 0..totalTicks, or if a tick was
                // skipped. For example, lastTick 102 and game time 104 fail the lastTick + 1 test.
                if (DTC_LATE_TICK.get() != null || level != movement.level || !pos.equals(movement.master)
                        || state.getBlock() != movement.block || !movement.currentOwner()
                        || offset < 0L || offset > movement.kind.motion().totalTicks(movement.opening)
                        || offset > 0L && wall != movement.lastTick + 1L) {
                    self.dtc$lateMovement = null;
                } else if (offset > 0L) {
                    movement.lastTick = wall;
                    DTC_LATE_TICK.set(movement);
                    exact = true;
                }
            }
        } catch (RuntimeException ignored) { self.dtc$lateMovement = null; }
        // Stays false if the original tick throws, which forces the movement to be dropped below.
        boolean returned = false;
        try {
            original.call(level, pos, state, blockEntity);
            returned = true;
        } finally {
            // Only the call that published the movement clears it.
            if (exact) DTC_LATE_TICK.remove();
            // Clears only if the tick did not replace the field, and only when the tick threw or
            // all the sounds this movement expects have been claimed.
            if (self.dtc$lateMovement == movement && movement != null && (!returned || movement.complete()))
                self.dtc$lateMovement = null;
        }
    }

    /**
     * First playSound in mechanicalSounds, claimed as bit 0. The method's long argument is
     * forwarded as now, and claim requires it to equal lastTick minus start.
     */
    @WrapOperation(method = "mechanicalSounds(Lnet/minecraft/server/level/ServerLevel;J)V", remap = false, require = 1, expect = 1, allow = 1, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;playSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V", ordinal = 0))
    private void dtc$openingUnlock(ServerLevel level, Entity entity, BlockPos pos, SoundEvent sound, SoundSource source,
            float volume, float pitch, Operation<Void> original, @Local(argsOnly = true) long now) {
        dtc$emitLate(level, entity, pos, sound, source, volume, pitch, original, now, 0);
    }

    @WrapOperation(method = "mechanicalSounds(Lnet/minecraft/server/level/ServerLevel;J)V", remap = false, require = 1, expect = 1, allow = 1, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;playSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V", ordinal = 1))
    private void dtc$openingMove(ServerLevel level, Entity entity, BlockPos pos, SoundEvent sound, SoundSource source,
            float volume, float pitch, Operation<Void> original, @Local(argsOnly = true) long now) {
        dtc$emitLate(level, entity, pos, sound, source, volume, pitch, original, now, 1);
    }

    /**
     * Fourth playSound, bit 3. The third call is not wrapped and always plays unchanged.
     */
    @WrapOperation(method = "mechanicalSounds(Lnet/minecraft/server/level/ServerLevel;J)V", remap = false, require = 1, expect = 1, allow = 1, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;playSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V", ordinal = 3))
    private void dtc$closingLock(ServerLevel level, Entity entity, BlockPos pos, SoundEvent sound, SoundSource source,
            float volume, float pitch, Operation<Void> original, @Local(argsOnly = true) long now) {
        dtc$emitLate(level, entity, pos, sound, source, volume, pitch, original, now, 3);
    }

    @Unique
    private void dtc$emitLate(ServerLevel level, Entity entity, BlockPos pos, SoundEvent sound, SoundSource source,
            float volume, float pitch, Operation<Void> original, long now, int kind) {
        // Null unless serverTick published a movement for the tick now running on this thread.
        BunkerLateMovement movement = DTC_LATE_TICK.get();
        float finalVolume = volume;
        boolean entered = false;
        try {
            try {
                // The volume may change only for an outermost, entity-less BLOCKS sound with a
                // finite positive volume, on the published movement of this very door and level,
                // and only if claim accepts it as the exact sound expected.
                if (!Boolean.TRUE.equals(DTC_LATE_EMITTING.get()) && entity == null && movement != null && movement == dtc$lateMovement
                        && movement.door == (Object) this && movement.level == level && source == SoundSource.BLOCKS
                        && Float.isFinite(volume) && volume > 0.0F && movement.claim(now, kind, sound, volume, pitch)) {
                    // Set before calling BunkerLateActionQuietNoise, so a sound played from inside
                    // it keeps its volume.
                    DTC_LATE_EMITTING.set(true);
                    entered = true;
                    float calculated = BunkerLateActionQuietNoise.volume(movement.actor, level, movement.door, movement.master,
                            movement.block, movement.kind, movement.facing, movement.start, movement.opening, now, pos, volume);
                    // Only ever lowers the volume, and only while the movement is still owned by the actor.
                    if (movement == dtc$lateMovement && movement.currentOwner() && level.getGameTime() == movement.lastTick
                            && Float.isFinite(calculated) && calculated >= 0.0F && calculated <= volume) finalVolume = calculated;
                }
            } catch (RuntimeException ignored) {
                // On any exception tracking stops and the original volume is restored.
                dtc$lateMovement = null;
                finalVolume = volume;
            }
            // Always called exactly once, so the sound is never suppressed; only its volume can
            // drop.
            original.call(level, entity, pos, sound, source, finalVolume, pitch);
        } finally { if (entered) DTC_LATE_EMITTING.remove(); }
    }

    /**
     * A mechanical door movement started by a player, tracked until its late sounds have been emitted.
     * Mixin cannot load a named class of a mixin package, so the tracking uses the same class outside
     * it, BunkerLateMovement; this one stays unused.
     */
    private static final class Movement {
        /**
         * Identity is compared against this and against the block entity at master.
         */
        private final BunkerDoorBlockEntity door;
        private final ServerLevel level;
        private final BlockPos master;
        private final BunkerDoorBlock block;
        private final BunkerDoorKind kind;
        private final Direction facing;
        private final long start;
        private final boolean opening;
        private final ServerPlayer actor;
        /**
         * Captured at toggle time. currentOwner fails if the player's connection object changes
         * later.
         */
        private final ServerGamePacketListenerImpl connection;
        private final UUID id;
        /**
         * Game time of the last accepted tick. It starts at start, so the first late tick must be
         * start + 1.
         */
        private long lastTick;
        /**
         * Bitmask of claimed sounds, indexed by call ordinal.
         */
        private int claimed;

        private Movement(BunkerDoorBlockEntity door, ServerLevel level, BlockPos master, BunkerDoorBlock block,
                BunkerDoorKind kind, Direction facing, long start, boolean opening, ServerPlayer actor,
                ServerGamePacketListenerImpl connection, UUID id) {
            // Stored as an immutable copy, so later changes to the caller's position cannot move
            // the key.
            this.door = door; this.level = level; this.master = master.immutable(); this.block = block; this.kind = kind;
            this.facing = facing; this.start = start; this.opening = opening; this.actor = actor; this.connection = connection;
            this.id = id; this.lastTick = start;
        }

        /**
         * Re-checks everything on each use: server thread, the same live and connected player in
         * the same level, the door still loaded at master with the same kind, start tick and open
         * flag, and the block state still the closed master part with the same block and facing.
         */
        private boolean currentOwner() {
            if (!level.getServer().isSameThread() || actor.level() != level || actor.connection != connection
                    || connection == null || actor.hasDisconnected() || !connection.isAcceptingMessages()
                    || !actor.getUUID().equals(id) || level.getServer().getPlayerList().getPlayer(id) != actor
                    || !actor.isAlive() || actor.isRemoved() || door.isRemoved() || door.getLevel() != level
                    || !door.getBlockPos().equals(master)
                    || !level.getChunkSource().hasChunk(master.getX() >> 4, master.getZ() >> 4)
                    || level.getBlockEntity(master) != door || door.kind() != kind
                    || door.startTick() != start || door.isOpen() != opening) return false;
            BlockState state = level.getBlockState(master);
            return state.getBlock() == block && state.getValue(BunkerDoorBlock.PART) == 0
                    && state.getValue(BunkerDoorBlock.FACING) == facing && !state.getValue(BunkerDoorBlock.OPEN);
        }

        // Each expected sound may be claimed once; its bit in "claimed" is the sound's call ordinal.
        private boolean claim(long offset, int kindBit, SoundEvent sound, float volume, float pitch) {
            // Requires a positive offset that matches the tick serverTick published, current
            // ownership, and a bit not yet claimed.
            if (offset <= 0L || level.getGameTime() != lastTick || lastTick - start != offset
                    || !currentOwner() || (claimed & (1 << kindBit)) != 0) return false;
            boolean exact = switch (kindBit) {
                // Three ticks before unlockEnd, clamped at 0. For example, unlockEnd 10 expects
                // offset 7, while unlockEnd 2 gives 0, which the offset <= 0 test above can never
                // claim.
                case 0 -> opening && offset == Math.max(0, kind.motion().unlockEnd() - 3)
                        && sound == DekoDoors.MECH_UNLOCK.get() && volume == 1.4F && pitch == 1.0F;
                // The move sound is expected at moveStart and looked up by the length of the move,
                // moveEnd minus moveStart.
                case 1 -> opening && offset == kind.motion().moveStart()
                        && sound == DekoDoors.mechanicalMove(true, kind.motion().moveEnd() - kind.motion().moveStart()).get()
                        && volume == 1.5F && pitch == 1.0F;
                case 3 -> !opening && offset == Math.max(0, kind.motion().lockEnd() - 3)
                        && sound == DekoDoors.MECH_UNLOCK.get() && volume == 1.4F && pitch == 0.9F;
                // Any other ordinal, including 2, never claims.
                default -> false;
            };
            if (exact) claimed |= 1 << kindBit;
            return exact;
        }

        /**
         * An opening movement needs bits 0 and 1; a closing movement needs only bit 3 (0b1000 is
         * 8). For example, claimed 0b01 on an opening is not complete.
         */
        private boolean complete() { return opening ? (claimed & 0b11) == 0b11 : (claimed & 0b1000) != 0; }
    }
}
