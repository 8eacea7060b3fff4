/*
 * A swing the server sends back to the swinging player itself (swing with updateSelf, which
 * broadcasts the animation to the player as well) is counted by NonGunSpecialBookRuntime, so the
 * client's echo of it is not taken for a new swing.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.specialbook.NonGunSpecialBookRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class SelfSwingEchoMixin {
    @Inject(method = "swing(Lnet/minecraft/world/InteractionHand;Z)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerChunkCache;broadcastAndSend(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/network/protocol/Packet;)V"),
            require = 1, allow = 1)
    private void dtc$selfSwingSent(InteractionHand hand, boolean updateSelf, CallbackInfo callback) {
        if ((Object) this instanceof ServerPlayer player) {
            NonGunSpecialBookRuntime.selfSwingSent(player, hand);
        }
    }
}
