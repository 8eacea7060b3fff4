/*
 * Lowers bunker door sounds tied to a player's toggle, with the new volumes computed by
 * BunkerActionQuietNoise. The playSound made directly in toggle goes through modernVolume. The
 * third playSound in mechanicalSounds goes through closingVolume, but only when the context
 * recorded by the mechanicalSounds call wrapper matches. Two thread-locals tie these steps
 * together: an emission flag that stops nested sounds from being adjusted again, and a context
 * array of block entity, level and player. A replacement is used only if it is finite and between
 * zero and the original volume, so a sound is never made louder; any RuntimeException keeps the
 * original volume.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.engine.BunkerActionQuietNoise;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.calsator.deko.bunker.BunkerDoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = BunkerDoorBlockEntity.class, remap = false)
public abstract class BunkerActionQuietSoundMixin {
    @Unique
    private static final ThreadLocal<Boolean> DTC_BUNKER_EMITTING = new ThreadLocal<>();

    @Unique
    private static final ThreadLocal<Object[]> DTC_BUNKER_MECHANICAL = new ThreadLocal<>();

    @WrapOperation(
            method = "toggle(Lnet/minecraft/world/entity/player/Player;)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;playSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V",
                    remap = false
            ),
            require = 1, expect = 1, allow = 1
    )
    private void dtc$bunkerModern(
            ServerLevel actionLevel,
            Entity source,
            BlockPos center,
            SoundEvent oldEvent,
            SoundSource oldCategory,
            float oldVolume,
            float oldPitch,
            Operation<Void> original,
            @Local(argsOnly = true) Player player
    ) {
        // Only the outermost wrapper on the thread adjusts volume and owns the flag; nested ones
        // pass the sound through unchanged.
        boolean outermost = !Boolean.TRUE.equals(DTC_BUNKER_EMITTING.get());
        if (outermost) {
            DTC_BUNKER_EMITTING.set(true);
        }
        try {
            float volume = oldVolume;
            if (outermost) {
                try {
                    float replacement = BunkerActionQuietNoise.modernVolume(
                            (BunkerDoorBlockEntity) (Object) this, player, actionLevel, actionLevel, source, center,
                            oldEvent, oldCategory, oldVolume, oldPitch);
                    // Bounds check: an original volume of 1.0 with a replacement of 1.5, NaN or
                    // -0.2 keeps 1.0, while 0.4 is used.
                    if (Float.isFinite(replacement) && replacement >= 0F && replacement <= oldVolume) {
                        volume = replacement;
                    }
                } catch (RuntimeException ignored) {
                    // Keep the original volume.
                }
            }
            original.call(actionLevel, source, center, oldEvent, oldCategory, volume, oldPitch);
        } finally {
            if (outermost) {
                DTC_BUNKER_EMITTING.remove();
            }
        }
    }

    @WrapOperation(
            method = "toggle(Lnet/minecraft/world/entity/player/Player;)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/calsator/deko/bunker/BunkerDoorBlockEntity;mechanicalSounds(Lnet/minecraft/server/level/ServerLevel;J)V",
                    remap = false
            ),
            require = 1, expect = 1, allow = 1
    )
    private void dtc$bunkerMechanicalCall(
            BunkerDoorBlockEntity blockEntity,
            ServerLevel actionLevel,
            long secondsPerDoor,
            Operation<Void> original,
            @Local(argsOnly = true) Player player
    ) {
        Object[] previous = DTC_BUNKER_MECHANICAL.get();
        // A context is recorded only for a first-level call on this same block entity, with
        // secondsPerDoor 0, a server player and no sound being emitted. Anything else, such as
        // secondsPerDoor 5, clears it so the closing sound is left alone.
        Object[] current = previous != null || Boolean.TRUE.equals(DTC_BUNKER_EMITTING.get())
                || blockEntity != (Object) this || secondsPerDoor != 0L
                || !(player instanceof ServerPlayer)
                ? null
                : new Object[] {blockEntity, actionLevel, player};
        if (current == null) {
            DTC_BUNKER_MECHANICAL.remove();
        } else {
            DTC_BUNKER_MECHANICAL.set(current);
        }
        try {
            original.call(blockEntity, actionLevel, secondsPerDoor);
        } finally {
            // Restores whatever was there before, so the context never outlives this call, even
            // when mechanicalSounds throws.
            if (previous == null) {
                DTC_BUNKER_MECHANICAL.remove();
            } else {
                DTC_BUNKER_MECHANICAL.set(previous);
            }
        }
    }

    /**
     * Targets only the third playSound call in mechanicalSounds, with ordinal 2 counting from
     * zero.
     */
    @WrapOperation(
            method = "mechanicalSounds(Lnet/minecraft/server/level/ServerLevel;J)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;playSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V",
                    remap = false,
                    ordinal = 2
            ),
            require = 1, expect = 1, allow = 1
    )
    private void dtc$bunkerMechanicalClose(
            ServerLevel actionLevel,
            Entity source,
            BlockPos door,
            SoundEvent oldEvent,
            SoundSource oldCategory,
            float oldVolume,
            float oldPitch,
            Operation<Void> original,
            @Local(argsOnly = true) ServerLevel playbackLevel,
            @Local(argsOnly = true) long secondsPerDoor
    ) {
        boolean outermost = !Boolean.TRUE.equals(DTC_BUNKER_EMITTING.get());
        if (outermost) {
            DTC_BUNKER_EMITTING.set(true);
        }
        try {
            float volume = oldVolume;
            Object[] context = DTC_BUNKER_MECHANICAL.get();
            // The closing sound is adjusted only for the outermost emission and a zero delay, and
            // only when the recorded context names this block entity and the same level the sound
            // plays in. A direct call to mechanicalSounds, with no context recorded, plays at the
            // original volume.
            if (outermost
                    && secondsPerDoor == 0L
                    && context != null
                    && context.length == 3
                    && context[0] == (Object) this
                    && context[1] == playbackLevel
                    && playbackLevel == actionLevel
                    && context[2] instanceof Player) {
                try {
                    float replacement = BunkerActionQuietNoise.closingVolume(
                            (BunkerDoorBlockEntity) context[0], (Player) context[2], playbackLevel, actionLevel,
                            source, door, oldEvent, oldCategory, oldVolume, oldPitch);
                    // Same bound as the toggle sound: the replacement can lower the original
                    // volume but never raise it.
                    if (Float.isFinite(replacement) && replacement >= 0F && replacement <= oldVolume) {
                        volume = replacement;
                    }
                } catch (RuntimeException ignored) {
                    // Keep the original volume.
                }
            }
            original.call(actionLevel, source, door, oldEvent, oldCategory, volume, oldPitch);
        } finally {
            if (outermost) {
                DTC_BUNKER_EMITTING.remove();
            }
        }
    }
}
