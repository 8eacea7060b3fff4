/*
 * Ties picking the glow berries of cave vines by hand to crop practice, as CropPracticePickMixin
 * does for the berry bush: the pick runs inside the harvest scope CropPracticeHarvest.open returns
 * for an interaction, so the loot modifier sees the harvest. CaveVines is an interface, so this
 * mixin is one.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.content.CropPracticeHarvest;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(CaveVines.class)
interface CropPracticeVinePickMixin {
    /** A re-entrant pick at a harvest already in flight does nothing of its own. */
    @WrapMethod(method = "use(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/block/state/BlockState;"
            + "Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/InteractionResult;")
    private static InteractionResult dtc$cropPracticeVinePick(Entity entity, BlockState state, Level level, BlockPos pos,
            Operation<InteractionResult> original) {
        try (CropPracticeHarvest.Scope scope = CropPracticeHarvest.open(level, pos, state, entity, null, true)) {
            return scope.allowNative() ? original.call(entity, state, level, pos) : InteractionResult.PASS;
        }
    }
}
