/*
 * Wraps the sound that BlockItem.place plays when a block is placed, letting DirectLevelQuietNoise
 * choose the volume while the event, source, position and pitch are passed through unchanged.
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
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockItem.class)
abstract class BlockPlacementQuietSoundMixin {
    /**
     * Per-thread flag that is set while a placement sound is being emitted. It lets a placement
     * reached again on the same thread during that emission skip the volume adjustment.
     */
    @Unique private static final ThreadLocal<Boolean> dtc$quietBlockPlacementEmission = new ThreadLocal<>();

    @WrapOperation(
            method = "place(Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/InteractionResult;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;playSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V"),
            require = 1, expect = 1, allow = 1)
    private void dtc$quietPlacement(Level level, Entity entity, BlockPos pos, SoundEvent event,
                                    SoundSource source, float volume, float pitch,
                                    Operation<Void> operation,
                                    @Local(index = 2) BlockPlaceContext context) {
        // Nested call: the sound plays as requested, with no second adjustment.
        if (Boolean.TRUE.equals(dtc$quietBlockPlacementEmission.get())) {
            operation.call(level, entity, pos, event, source, volume, pitch);
            return;
        }
        dtc$quietBlockPlacementEmission.set(true);
        try {
            float replacementVolume;
            try {
                replacementVolume = DirectLevelQuietNoise.placementVolume(
                        context, level, entity, pos, event, source, volume, pitch);
            } catch (RuntimeException ignored) {
                replacementVolume = volume;
            }
            operation.call(level, entity, pos, event, source, replacementVolume, pitch);
        } finally {
            // Removed rather than set to false, so no per-thread entry outlives the call, even
            // when playSound throws.
            dtc$quietBlockPlacementEmission.remove();
        }
    }
}
