/*
 * Routes the sound that the cellar door block's use handler plays through
 * OwnMissionQuietNoise.assemblyVolume, giving it the handler's player, level and a position local
 * along with the playSound arguments. @Pseudo lets the mixin name its target by string, so that
 * class need not exist when this code is compiled. A thread-local flag keeps any sound played
 * while the volume is computed at its original volume.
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

@Pseudo
@Mixin(targets = "de.sevendaystocraft.settlements.runtime.registry.CellarBilcoDoorBlock", remap = false)
public abstract class CellarBilcoQuietSoundMixin {
    /**
     * True only while an outer gated call is computing its volume.
     */
    @Unique
    private static final ThreadLocal<Boolean> dtc$emittingOwnMissionSound = new ThreadLocal<>();

    @WrapOperation(
            method = "useWithoutItem(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/phys/BlockHitResult;)Lnet/minecraft/world/InteractionResult;",
            require = 1,
            expect = 1,
            allow = 1,
            remap = false,
            at = @At(value = "INVOKE", remap = false, target = "Lnet/minecraft/world/level/Level;playSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V")
    )
    private void dtc$quietOwnMissionSound(
            Level level,
            Entity except,
            BlockPos position,
            SoundEvent sound,
            SoundSource source,
            float volume,
            float pitch,
            Operation<Void> original,
            @Local(argsOnly = true, index = 4) Player openingPlayer,
            @Local(argsOnly = true, index = 2) Level openingLevel,
            @Local(index = 7) BlockPos openingPosition
    ) {
        // Only a server player's sound qualifies: no excluded entity, the handler's own level,
        // non-null positions and sound, the BLOCKS source, a finite positive volume and a finite
        // pitch, and no emission already in progress.
        boolean gate = openingPlayer instanceof ServerPlayer
                && except == null
                && openingLevel == level
                && openingPosition != null
                && position != null
                && sound != null
                && source == SoundSource.BLOCKS
                && Float.isFinite(volume)
                && volume > 0.0f
                && Float.isFinite(pitch)
                && !Boolean.TRUE.equals(dtc$emittingOwnMissionSound.get());
        // Ungated calls keep the volume they were given.
        float finalVolume = volume;
        if (gate) {
            dtc$emittingOwnMissionSound.set(true);
        }
        try {
            if (gate) {
                try {
                    // The returned value is passed on here without any range check.
                    finalVolume = OwnMissionQuietNoise.assemblyVolume(
                            openingPlayer,
                            openingLevel,
                            openingPosition,
                            level,
                            except,
                            position,
                            sound,
                            source,
                            volume,
                            pitch
                    );
                } catch (RuntimeException ignored) {
                    // A failing volume calculation falls back to the original volume.
                    finalVolume = volume;
                }
            }
            // The sound always plays once; only its volume may change.
            original.call(level, except, position, sound, source, finalVolume, pitch);
        } finally {
            if (gate) {
                // Only the call that set the flag clears it; a nested call is never gated, so it
                // leaves the outer flag in place.
                dtc$emittingOwnMissionSound.remove();
            }
        }
    }
}
