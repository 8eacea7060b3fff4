/*
 * Tells NonGunSpecialBookRuntime that a player started a block swing whenever BlockHpService
 * handles the start of mining; the hook only reports and never cancels. remap is off because the
 * target is a mod class whose names are not remapped.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.specialbook.NonGunSpecialBookRuntime;

import de.ixvenia.dtccore.blockhp.BlockHpService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BlockHpService.class, remap = false)
abstract class MeleeMissBlockSwingMixin {
    /**
     * require and allow of 1 make loading fail unless exactly one injection point matches this
     * signature.
     */
    @Inject(method = "handleMiningStart(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;I)V",
            at = @At("HEAD"), require = 1, allow = 1)
    private static void dtc$meleeMissBlockSwing(
            ServerPlayer player, BlockPos pos, Direction direction,
            int packetSequence, CallbackInfo callback) {
        NonGunSpecialBookRuntime.blockSwingStarted(player);
    }
}
