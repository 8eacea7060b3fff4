/*
 * Reports client-side item use to BowBookClientUse: a fresh start around startUsingItem, and every
 * stop at the head of stopUsingItem.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.BowBookClientUse;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
abstract class BowBookClientUseMixin {
	@WrapMethod(method = "startUsingItem(Lnet/minecraft/world/InteractionHand;)V")
	private void dtc$rememberPredictedStart(InteractionHand hand, Operation<Void> original) {
		LocalPlayer player = (LocalPlayer) (Object) this;
		// Read before the original call, which may set use in progress. A call made while already
		// using reports nothing.
		boolean wasUsing = player.isUsingItem();
		if (!wasUsing) {
			// Clearing before the original call means no earlier record is left when started
			// records the new hand.
			BowBookClientUse.stopped(player);
		}
		original.call(hand);
		if (!wasUsing) {
			BowBookClientUse.started(player, hand);
		}
	}

	/**
	 * require and allow of 1 make the hook match exactly one point, or mixin loading fails.
	 */
	@Inject(method = "stopUsingItem()V", at = @At("HEAD"), require = 1, allow = 1)
	private void dtc$forgetStoppedUse(CallbackInfo info) {
		BowBookClientUse.stopped((LocalPlayer) (Object) this);
	}
}
