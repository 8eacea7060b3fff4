/*
 * Ties a block break to crop practice. playerWillDestroy, which runs while the block still stands,
 * lets CropPracticeHarvest.observeStem record a stem facing a pumpkin or melon; dropResources, which
 * rolls the broken block's loot for the breaker and tool, runs inside the harvest scope open
 * returns, so the loot modifier sees the harvest.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.content.CropPracticeHarvest;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Block.class)
abstract class CropPracticeBreakMixin {
    @Inject(method = "playerWillDestroy(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/entity/player/Player;)"
            + "Lnet/minecraft/world/level/block/state/BlockState;", at = @At("HEAD"))
    private void dtc$cropPracticeStem(Level level, BlockPos pos, BlockState state, Player player,
            CallbackInfoReturnable<BlockState> callback) {
        CropPracticeHarvest.observeStem(level, pos, state, player);
    }

    /** A re-entrant break at a harvest already in flight drops nothing of its own. */
    @WrapMethod(method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;"
            + "Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/entity/Entity;"
            + "Lnet/minecraft/world/item/ItemStack;)V")
    private static void dtc$cropPracticeHarvest(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity,
            Entity breaker, ItemStack tool, Operation<Void> original) {
        try (CropPracticeHarvest.Scope scope = CropPracticeHarvest.open(level, pos, state, breaker, tool, false)) {
            if (scope.allowNative()) original.call(state, level, pos, blockEntity, breaker, tool);
        }
    }
}
