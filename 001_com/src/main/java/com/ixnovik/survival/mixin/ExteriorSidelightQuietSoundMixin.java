/*
 * Wraps the one Level.playSound call inside the sidelight door block's useWithoutItem and, for
 * eligible calls, swaps the volume for the value returned by OwnMissionQuietNoise.assemblyVolume
 * before the original call runs. @Pseudo with a string target lets the mixin be skipped instead of
 * failing when that class is absent. A thread-local flag is set for the length of an adjustment,
 * so a nested pass through this wrapper on the same thread plays at its original volume.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.engine.OwnMissionQuietNoise;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the block sound played by the exterior sidelight door's use handler so
 * that a server player's own interaction can play at a volume chosen by
 * {@link OwnMissionQuietNoise}. Any other playback keeps its original volume.
 */
@Pseudo
@Mixin(targets = "de.sevendaystocraft.settlements.runtime.registry.ExteriorSidelightDoorBlock",
        remap = false)
public abstract class ExteriorSidelightQuietSoundMixin {

    /** Guards against re-entering the volume adjustment from within itself. */
    @Unique
    private static final ThreadLocal<Boolean> dtc$emittingOwnMissionSound = new ThreadLocal<>();

    @WrapOperation(
            method = "useWithoutItem(Lnet/minecraft/world/level/block/state/BlockState;"
                    + "Lnet/minecraft/world/level/Level;"
                    + "Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/entity/player/Player;"
                    + "Lnet/minecraft/world/phys/BlockHitResult;)"
                    + "Lnet/minecraft/world/InteractionResult;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;"
                            + "playSound(Lnet/minecraft/world/entity/Entity;"
                            + "Lnet/minecraft/core/BlockPos;"
                            + "Lnet/minecraft/sounds/SoundEvent;"
                            + "Lnet/minecraft/sounds/SoundSource;FF)V",
                    remap = false),
            require = 1, expect = 1, allow = 1, remap = false)
    private void dtc$quietOwnMissionSound(
            Level level, Entity exceptEntity, BlockPos position, SoundEvent sound,
            SoundSource source, float volume, float pitch,
            Operation<Void> delegate,
            @Local(argsOnly = true, index = 4) Player player,
            @Local(argsOnly = true, index = 2) Level playbackLevel,
            @Local(index = 6) BlockPos ownerPosition) {
        // Only a server player's block sound with a finite, positive volume in the
        // interaction's own level is adjusted, and never re-entrantly.
        boolean eligible = player instanceof ServerPlayer
                && exceptEntity == null && playbackLevel == level
                && ownerPosition != null && position != null && sound != null
                && source == SoundSource.BLOCKS
                && Float.isFinite(volume) && volume > 0.0F && Float.isFinite(pitch)
                && !Boolean.TRUE.equals(dtc$emittingOwnMissionSound.get());
        // The flag is set before assemblyVolume is called, so any re-entry into this wrapper
        // during that call sees it and is treated as ineligible.
        if (eligible) {
            dtc$emittingOwnMissionSound.set(true);
        }
        // The default is the original volume, so ineligible calls pass through unchanged.
        float effectiveVolume = volume;
        try {
            if (eligible) {
                try {
                    // The lookup gets every argument of the original call plus the player, the
                    // interaction level and the owner position. Its result goes to the delegate as
                    // returned.
                    effectiveVolume = OwnMissionQuietNoise.assemblyVolume(
                            player, playbackLevel, ownerPosition,
                            level, exceptEntity, position, sound, source, volume, pitch);
                } catch (RuntimeException ignored) {
                    // A RuntimeException from the lookup falls back to the original volume so the
                    // sound still plays. Errors still propagate, and the finally block still
                    // clears the flag.
                    effectiveVolume = volume;
                }
            }
            // The original playSound runs exactly once per wrapped call, whether or not the volume
            // was adjusted.
            delegate.call(level, exceptEntity, position, sound, source,
                    effectiveVolume, pitch);
        } finally {
            // Only the call that set the flag clears it, so a nested ineligible call cannot clear
            // an outer call's flag. remove leaves no value behind on the thread.
            if (eligible) {
                dtc$emittingOwnMissionSound.remove();
            }
        }
    }
}
