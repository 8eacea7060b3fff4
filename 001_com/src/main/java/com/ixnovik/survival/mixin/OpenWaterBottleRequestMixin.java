/*
 * Lets a sneaking player holding an empty glass bottle in the main hand fill it from open water,
 * using OpenWaterBottleCollection and the service's own server-side ray; every other request
 * proceeds as normal.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.water.OpenWaterBottleCollection;
import com.ixnovik.survival.water.WaterInteractionService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WaterInteractionService.class, remap = false)
abstract class OpenWaterBottleRequestMixin {
    /**
     * The Shadow body is a placeholder that Mixin discards; calls reach the target's private
     * serverRay.
     */
    @Shadow
    private static BlockHitResult serverRay(ServerPlayer player) {
        throw new AssertionError();
    }

    @Inject(method = "request", at = @At("HEAD"), cancellable = true)
    private static void collectOpenWater(ServerPlayer player,
                                         InteractionHand hand,
                                         CallbackInfoReturnable<Boolean> result) {
        // Off-hand requests, non-sneaking players, any item other than an empty glass bottle,
        // players with infinite materials and spectators all fall through to the service's normal
        // logic.
        if (hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown() ||
                !OpenWaterBottleCollection.isEmptyGlassBottle(
                        player.getMainHandItem()) ||
                player.hasInfiniteMaterials() || player.isSpectator()) {
            return;
        }
        // Setting the return value on a cancellable callback skips the rest of request and returns
        // collect's result.
        result.setReturnValue(OpenWaterBottleCollection.collect(player,
                serverRay(player)));
    }
}
