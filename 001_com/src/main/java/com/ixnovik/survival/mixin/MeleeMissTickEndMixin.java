/*
 * Reports the end of each client tick to NonGunSpecialBookRuntime, for the player whose connection
 * received the tick-end packet.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.specialbook.NonGunSpecialBookRuntime;

import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class MeleeMissTickEndMixin {
    /**
     * TAIL runs after vanilla has handled the packet, and exactly one match is required at load.
     */
    @Inject(method = "handleClientTickEnd(Lnet/minecraft/network/protocol/game/ServerboundClientTickEndPacket;)V",
            at = @At("TAIL"), require = 1, allow = 1)
    private void dtc$meleeMissTickEnd(
            ServerboundClientTickEndPacket packet, CallbackInfo callback) {
        // The cast through Object is what lets the mixin reach the target listener's player field.
        NonGunSpecialBookRuntime.clientTickEnd(
                ((ServerGamePacketListenerImpl) (Object) this).player);
    }
}
