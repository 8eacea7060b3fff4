/*
 * Targets a class by name with @Pseudo and remap disabled, and wraps the ServerLevel.playSound
 * call in its reply method. The player and position arguments of reply and the local at index 5,
 * used as dimension, are captured. These are passed with the playSound arguments to
 * OwnMissionQuietNoise.hatchVolume. A thread-local flag keeps a nested emission on the same thread
 * from being adjusted again, and the flag is cleared in a finally block.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.engine.OwnMissionQuietNoise;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adjusts the volume of the trader hatch block sound played in {@code reply} through
 * {@link OwnMissionQuietNoise}.
 *
 * <p>Only a block sound with no excluded entity, in the reply's level and with a finite positive volume
 * is adjusted; every other call, nested emission or adapter failure keeps the original volume.
 */
@Pseudo
@Mixin(targets = "de.sevendaystocraft.settlements.runtime.safezone.TraderHatchInteractionService", remap = false)
public abstract class TraderHatchQuietSoundMixin {
    /**
     * TRUE only while an adjusted hatch emission runs on this thread; it is removed afterwards
     * rather than set to false.
     */
    @Unique
    private static final ThreadLocal<Boolean> dtc$emittingOwnMissionSound = new ThreadLocal<>();

    /**
     * require, expect and allow all set to 1 demand exactly one matching playSound call in reply.
     */
    @WrapOperation(
            method = "reply(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/core/BlockPos;Ljava/util/UUID;J)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;playSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V",
                    remap = false),
            require = 1, expect = 1, allow = 1, remap = false)
    private static void dtc$quietOwnMissionSound(
            ServerLevel level, Entity except, BlockPos position, SoundEvent sound, SoundSource category,
            float volume, float pitch, Operation<Void> original,
            @Local(argsOnly = true, index = 0) ServerPlayer player,
            @Local(argsOnly = true, index = 1) BlockPos pos, @Local(index = 5) ServerLevel dimension) {
        // Every check must hold. For example, a volume of 0, NaN or infinity, a non-BLOCKS
        // category or a non-null excluded entity makes owned false. dimension == level compares
        // references, so the sound must be played on the same ServerLevel instance held in local
        // 5. The instanceof test also rejects a null player.
        boolean owned = player instanceof ServerPlayer && except == null && dimension == level && pos != null
                && position != null && sound != null && category == SoundSource.BLOCKS && Float.isFinite(volume)
                && volume > 0.0f && Float.isFinite(pitch)
                && !Boolean.TRUE.equals(dtc$emittingOwnMissionSound.get());
        if (owned) {
            dtc$emittingOwnMissionSound.set(Boolean.TRUE);
        }
        try {
            float payloadVolume;
            try {
                // The adapter receives both the reply context and the full playSound call so it
                // can judge the sound itself.
                payloadVolume = owned ? OwnMissionQuietNoise.hatchVolume(player, dimension, pos, level, except,
                        position, sound, category, volume, pitch) : volume;
            } catch (RuntimeException ignored) {
                payloadVolume = volume;
            }
            // The sound is emitted once on every path, with the original volume when owned is
            // false or the adapter threw.
            original.call(level, except, position, sound, category, payloadVolume, pitch);
        } finally {
            // Only the owning frame removes the flag, so a nested unowned call cannot clear its
            // caller's flag.
            if (owned) {
                dtc$emittingOwnMissionSound.remove();
            }
        }
    }
}
