/*
 * Ties picking a sweet berry bush by hand to crop practice: the pick runs inside the harvest scope
 * CropPracticeHarvest.open returns for an interaction, so the loot modifier sees the harvest.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.content.CropPracticeHarvest;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(SweetBerryBushBlock.class)
abstract class CropPracticePickMixin {
    /** A re-entrant pick at a harvest already in flight does nothing of its own. */
    @WrapMethod(method = "useWithoutItem(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;"
            + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/phys/BlockHitResult;)"
            + "Lnet/minecraft/world/InteractionResult;")
    private InteractionResult dtc$cropPracticePick(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit, Operation<InteractionResult> original) {
        try (CropPracticeHarvest.Scope scope = CropPracticeHarvest.open(level, pos, state, player, null, true)) {
            return scope.allowNative() ? original.call(state, level, pos, player, hit) : InteractionResult.PASS;
        }
    }
}
