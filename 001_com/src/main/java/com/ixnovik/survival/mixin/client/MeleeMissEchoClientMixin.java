/*
 * Wraps the entity swing calls in animation-packet handling. When the swinging entity is this
 * connection's own local player, a MeleeSwingEchoPayload carrying the hand is sent before the
 * swing plays locally.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.network.MeleeSwingEchoPayload;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Echoes a swing animation back to the server when it belongs to this listener's local player. */
@Mixin(ClientPacketListener.class)
abstract class MeleeMissEchoClientMixin {
	/**
	 * require and allow of 2 pin exactly two swing call sites.
	 */
	@WrapOperation(
			method = "handleAnimate(Lnet/minecraft/network/protocol/game/ClientboundAnimatePacket;)V",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;swing(Lnet/minecraft/world/InteractionHand;)V"),
			require = 2, allow = 2
	)
	private void dtc$meleeMissEcho(LivingEntity living, InteractionHand hand, Operation<Void> original) {
		// All three checks must hold: a LocalPlayer, the current client player, and a connection
		// that is this listener. This keeps other entities and other listeners from echoing.
		if (living instanceof LocalPlayer player && player == Minecraft.getInstance().player
				&& player.connection == (Object) this) {
			player.connection.send(new MeleeSwingEchoPayload(hand));
		}
		// The original swing always runs, whether an echo was sent or not.
		original.call(living, hand);
	}
}
