/*
 * Wraps the Level.playSound call inside TrapDoorBlock.playSound(Player, Level, BlockPos, boolean).
 * The volume is replaced by the result of DirectLevelQuietNoise.doorVolume, which receives the
 * method's player, level and position along with the original playSound arguments. The @Local
 * indices start at 1 because index 0 holds the block instance. A thread-local flag marks an
 * adjusted emission in progress, so a nested one on the same thread passes through unchanged.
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TrapDoorBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adjusts the volume of the sound played by a player-initiated trapdoor action through
 * {@link DirectLevelQuietNoise}; only the volume of the call inside {@code TrapDoorBlock.playSound} changes.
 *
 * <p>Calls with a null player, nested emissions and adapter failures keep the original volume.
 */
@Mixin(TrapDoorBlock.class)
abstract class TrapDoorActionQuietSoundMixin {
    /**
     * TRUE only while an adjusted trapdoor emission runs on this thread; it is removed afterwards
     * rather than set to false.
     */
    @Unique
    private static final ThreadLocal<Boolean> dtc$quietTrapDoorEmission = new ThreadLocal<>();

    @WrapOperation(
            method = "playSound(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Z)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;playSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V"),
            require = 1,
            expect = 1,
            allow = 1)
    private void dtc$quietTrapDoor(
            Level level,
            Entity exceptedPlayer,
            BlockPos position,
            SoundEvent sound,
            SoundSource source,
            float volume,
            float pitch,
            Operation<Void> original,
            @Local(argsOnly = true, index = 1) Player player,
            @Local(argsOnly = true, index = 2) Level dimension,
            @Local(argsOnly = true, index = 3) BlockPos pos
    ) {
        // This pass-through path neither sets nor clears the flag, so a nested call leaves the
        // outer call's flag in place.
        if (player == null || Boolean.TRUE.equals(dtc$quietTrapDoorEmission.get())) {
            original.call(level, exceptedPlayer, position, sound, source, volume, pitch);
            return;
        }

        // Set only after the early return, so every path past this point reaches the remove in the
        // finally block.
        dtc$quietTrapDoorEmission.set(Boolean.TRUE);
        try {
            float quietVolume;
            try {
                // No range checks are applied here: any value doorVolume returns, including zero,
                // is used as the emitted volume.
                quietVolume = DirectLevelQuietNoise.doorVolume(
                        player, dimension, pos, level, exceptedPlayer, position, sound, source, volume, pitch);
            } catch (RuntimeException ignored) {
                quietVolume = volume;
            }
            // Outside the inner try, so an exception from the emission propagates after the flag
            // is cleared.
            original.call(level, exceptedPlayer, position, sound, source, quietVolume, pitch);
        } finally {
            dtc$quietTrapDoorEmission.remove();
        }
    }
}
