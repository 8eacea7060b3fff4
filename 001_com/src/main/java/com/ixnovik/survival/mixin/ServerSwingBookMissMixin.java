/*
 * Wraps the ServerPlayer.swing call in handleAnimate between calls into NonGunSpecialBookRuntime.
 * enterSwing yields a session object, beforeSwing runs with it, then the swing runs. swung is
 * always called last with that session and a completion flag. Nested finally blocks fix this order
 * on every path, including failures.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.specialbook.NonGunSpecialBookRuntime;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the server-side swing handling so the special-book runtime is notified before and after each
 * swing. The vanilla swing always runs.
 */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class ServerSwingBookMissMixin {
    @WrapOperation(
            method = "handleAnimate(Lnet/minecraft/network/protocol/game/ServerboundSwingPacket;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerPlayer;swing(Lnet/minecraft/world/InteractionHand;)V"),
            require = 1,
            allow = 1)
    private void dtc$bookMissSwing(
            ServerPlayer player,
            InteractionHand hand,
            Operation<Void> original) {
        // Stays null if enterSwing throws; swung then receives null as its session.
        Object session = null;
        boolean completed = false;
        try {
            try {
                session = NonGunSpecialBookRuntime.enterSwing(player, hand);
                NonGunSpecialBookRuntime.beforeSwing(session, player, hand);
            } finally {
                // In a finally block, so the swing still happens when enterSwing or beforeSwing
                // throws; their exception propagates afterwards unless the swing itself throws.
                original.call(player, hand);
            }
            // Reached only when enterSwing, beforeSwing and the swing all returned normally; any
            // throw leaves completed false.
            completed = true;
        } finally {
            // Runs exactly once per wrapped swing, whether the steps above succeeded or threw.
            NonGunSpecialBookRuntime.swung(session, player, hand, completed);
        }
    }
}
