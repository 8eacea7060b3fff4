/*
 * Tells WorkbenchLockpickOwner.tableReplaced of every block state a server chunk set, with the
 * state it replaced, so the lockpick entry of a workbench replaced by another block is retired at
 * once.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.station.WorkbenchLockpickOwner;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
abstract class WorkbenchTableReplacedMixin {
    /** A null return means the state did not change. */
    @Inject(method = "setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)"
            + "Lnet/minecraft/world/level/block/state/BlockState;", at = @At("RETURN"))
    private void dtc$tableReplaced(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<BlockState> callback) {
        LevelChunk chunk = (LevelChunk) (Object) this;
        if (callback.getReturnValue() != null && chunk.getLevel() instanceof ServerLevel level) {
            WorkbenchLockpickOwner.tableReplaced(level, chunk, pos, callback.getReturnValue(), state);
        }
    }
}
