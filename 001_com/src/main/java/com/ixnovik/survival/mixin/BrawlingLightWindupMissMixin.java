/*
 * Wraps the hand swing inside BrawlingLightWindupService.start so that swings with no animation
 * run between NonGunSpecialBookRuntime hooks. enterSwing returns a swing object, beforeSwing runs
 * before the real swing, and swung always runs last with that object and a flag for whether
 * everything finished.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.specialbook.NonGunSpecialBookRuntime;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.server.BrawlingLightWindupService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = BrawlingLightWindupService.class, remap = false)
abstract class BrawlingLightWindupMissMixin {
    @WrapOperation(
            method = "start(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/InteractionHand;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;swing(Lnet/minecraft/world/InteractionHand;Z)V"
            ),
            require = 1,
            allow = 1
    )
    private static void dtc$brawlingLightMiss(
            LivingEntity actor,
            InteractionHand hand,
            boolean showSwingAnimation,
            Operation<Void> originalSwing
    ) {
        // Swings that show the animation go straight through and never touch the hooks.
        if (showSwingAnimation) {
            originalSwing.call(actor, hand, true);
            return;
        }
        // Assumes the actor here is always a ServerPlayer; any other entity would fail this cast.
        ServerPlayer shooter = (ServerPlayer) actor;
        // Stays null if enterSwing throws, and swung then receives that null.
        Object swing = null;
        boolean completed = false;
        try {
            try {
                swing = NonGunSpecialBookRuntime.enterSwing(shooter, hand);
                NonGunSpecialBookRuntime.beforeSwing(swing, shooter, hand);
            } finally {
                // The original swing always runs, even if the special book hooks fail.
                originalSwing.call(actor, hand, false);
            }
            // Set only if the hooks and the swing all returned without throwing.
            completed = true;
        } finally {
            NonGunSpecialBookRuntime.swung(swing, shooter, hand, completed);
        }
    }
}
