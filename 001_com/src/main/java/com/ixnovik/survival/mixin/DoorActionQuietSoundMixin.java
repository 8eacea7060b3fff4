/*
 * Routes the sound that DoorBlock.playSound emits through DirectLevelQuietNoise.doorVolume, giving
 * it the door method's entity, level and position along with the playSound arguments. No gate is
 * applied here: every outermost call is handed to doorVolume, whatever its entity, source or
 * volume, and only an exception restores the original value.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.engine.DirectLevelQuietNoise;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Lets DirectLevelQuietNoise adjust the volume of door sounds; nested emissions pass through unchanged. */
@Mixin(DoorBlock.class)
abstract class DoorActionQuietSoundMixin {
    /**
     * True only during an outer call, and cleared in its finally block.
     */
    @Unique
    private static final ThreadLocal<Boolean> dtc$quietDoorActionEmission = new ThreadLocal<>();

    @WrapOperation(
            method = "playSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Z)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;playSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V"
            ),
            require = 1,
            expect = 1,
            allow = 1
    )
    private void dtc$quietDoor(
            Level level,
            Entity except,
            BlockPos position,
            SoundEvent sound,
            SoundSource source,
            float volume,
            float pitch,
            Operation<Void> original,
            @Local(argsOnly = true, index = 1) Entity doorPlayer,
            @Local(argsOnly = true, index = 2) Level openingLevel,
            @Local(argsOnly = true, index = 3) BlockPos openingPosition
    ) {
        // A sound reached from inside doorVolume plays unchanged and leaves the flag alone.
        if (Boolean.TRUE.equals(dtc$quietDoorActionEmission.get())) {
            original.call(level, except, position, sound, source, volume, pitch);
            return;
        }
        // Set before calling doorVolume, so anything it plays takes the pass-through branch above.
        dtc$quietDoorActionEmission.set(true);
        try {
            float finalVolume = volume;
            try {
                // The door entity is passed as it is, even when null, and the result is used
                // without a range check.
                finalVolume = DirectLevelQuietNoise.doorVolume(
                        doorPlayer,
                        openingLevel,
                        openingPosition,
                        level,
                        except,
                        position,
                        sound,
                        source,
                        volume,
                        pitch);
            } catch (RuntimeException ignored) {
                finalVolume = volume;
            }
            // The sound always plays exactly once, at either the computed or the original volume.
            original.call(level, except, position, sound, source, finalVolume, pitch);
        } finally {
            // Cleared even if the sound call throws, so a later door sound on this thread is not
            // mistaken for a nested one.
            dtc$quietDoorActionEmission.remove();
        }
    }
}
