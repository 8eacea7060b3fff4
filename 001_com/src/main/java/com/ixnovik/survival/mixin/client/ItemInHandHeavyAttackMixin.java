/*
 * Redirects both NeoForge first-person hand hooks in submitHandsWithItems so a hand with a
 * heavy-attack pose is drawn in that pose. A hand without a pose goes straight to the hook with
 * its arguments unchanged. A posed hand gets the pose applied to the PoseStack and is offered to
 * the hook with swing set to zero. If the hook does not draw it, vanilla submitArmWithItem draws
 * it instead.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.HeavyAttackClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.client.ClientHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ItemInHandRenderer.class)
abstract class ItemInHandHeavyAttackMixin {
	/**
	 * Shadow stub: the body never runs, because mixin binds calls to the target's own method.
	 */
	@Shadow
	private void submitArmWithItem(
		final AbstractClientPlayer player,
		final float snappingPartialTick,
		final float xRot,
		final InteractionHand hand,
		final float invertedYRot,
		final ItemStack item,
		final float attack,
		final PoseStack poseStack,
		final SubmitNodeCollector submitNodeCollector,
		final int lightCoords
	) {
		throw new AssertionError("Mixin shadow");
	}

	/**
	 * require=2 means both call sites must be redirected or loading fails.
	 */
	@Redirect(
		method = "submitHandsWithItems",
		at = @At(
			value = "INVOKE",
			target = "Lde/calsator/neofab/neoforge/client/ClientHooks;renderSpecificFirstPersonHand(Lnet/minecraft/world/InteractionHand;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;IFFFFLnet/minecraft/world/item/ItemStack;)Z"
		),
		require = 2
	)
	private boolean dtcSurvival$renderHeavyHand(
		final InteractionHand hand,
		final PoseStack poseStack,
		final SubmitNodeCollector nodeCollector,
		final int packedLight,
		final float partialTick,
		final float pitch,
		final float swingProgress,
		final float equipProgress,
		final ItemStack item
	) {
		if (!HeavyAttackClient.hasFirstPersonPose(hand, item)) {
			return ClientHooks.renderSpecificFirstPersonHand(
				hand,
				poseStack,
				nodeCollector,
				packedLight,
				partialTick,
				pitch,
				swingProgress,
				equipProgress,
				item
			);
		}

		// The pose is pushed and popped in try/finally, so the heavy pose transform never leaks
		// into the other hand or later drawing, even if drawing throws.
		poseStack.pushPose();
		try {
			HeavyAttackClient.applyFirstPersonPose(poseStack, partialTick, equipProgress);
			// Swing progress is zero, so no swing offset is added on top of the heavy pose.
			if (!ClientHooks.renderSpecificFirstPersonHand(
				hand,
				poseStack,
				nodeCollector,
				packedLight,
				partialTick,
				pitch,
				0.0F,
				equipProgress,
				item
			)) {
				// The redirected hook has no player argument, so the local player from Minecraft
				// is used.
				submitArmWithItem(
					Minecraft.getInstance().player,
					partialTick,
					pitch,
					hand,
					0.0F,
					item,
					equipProgress,
					poseStack,
					nodeCollector,
					packedLight
				);
			}
		} finally {
			poseStack.popPose();
		}
		// On the posed path the result is always true, whether the hook or the fallback drew the
		// hand.
		return true;
	}
}
