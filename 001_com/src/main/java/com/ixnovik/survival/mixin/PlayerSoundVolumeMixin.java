/*
 * Wraps the one Level.playSound call inside Player.playSound so that a server player's volume is
 * replaced by the result of EquipmentNoiseService.playerSoundVolume before the sound goes out. A
 * thread-local flag is set by the outermost tracked call and cleared in a finally block. Any
 * emission that reaches this wrapper again on the same thread while the flag is set keeps its
 * volume. The sound is always emitted exactly once per wrapped call, with either the adjusted or
 * the original volume.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.engine.EquipmentNoiseService;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scales the volume of sounds emitted through {@link Player#playSound(SoundEvent,float,float)} by server
 * players, using {@link EquipmentNoiseService}.
 *
 * <p>Nested emissions on the same thread are passed through unchanged, and any failure of the adapter
 * keeps the original volume.
 */
@Mixin(Player.class)
abstract class PlayerSoundVolumeMixin {
    /**
     * TRUE only while a tracked emission is running on this thread; the flag is removed, never set
     * to false, so an unset value means no emission is in progress.
     */
    private static final ThreadLocal<Boolean> dtc$emittingPlayerSound = new ThreadLocal<>();

    @WrapOperation(
            method = "playSound(Lnet/minecraft/sounds/SoundEvent;FF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;playSound(Lnet/minecraft/world/entity/Entity;DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V"
            ),
            require = 1,
            expect = 1,
            allow = 1)
    private void dtc$playerSoundVolume(
            Level level,
            Entity source,
            double x,
            double y,
            double z,
            SoundEvent sound,
            SoundSource category,
            float volume,
            float pitch,
            Operation<Void> emit
    ) {
        // Only the outermost call from a ServerPlayer is tracked; a nested call sees TRUE, stays
        // untracked and leaves its caller's flag alone.
        boolean tracked = (Object) this instanceof ServerPlayer
                && !Boolean.TRUE.equals(dtc$emittingPlayerSound.get());
        if (tracked) {
            dtc$emittingPlayerSound.set(true);
        }
        float emittedVolume = volume;
        try {
            try {
                // The instanceof test is repeated only to bind the player variable; when tracked
                // is false the incoming volume is used unchanged.
                emittedVolume = tracked && (Object) this instanceof ServerPlayer player
                        ? EquipmentNoiseService.playerSoundVolume(
                                player, level, source, x, y, z, sound, category, volume, pitch)
                        : volume;
            } catch (RuntimeException ignored) {
                // Unexpected failures keep the original volume.
                emittedVolume = volume;
            }
            // This call sits outside the inner try, so an exception from the emission itself
            // propagates, but the finally block still clears the flag.
            emit.call(level, source, x, y, z, sound, category, emittedVolume, pitch);
        } finally {
            // Only the frame that set the flag removes it, so an untracked nested call returning
            // cannot clear the outer call's flag.
            if (tracked) {
                dtc$emittingPlayerSound.remove();
            }
        }
    }
}
