/*
 * Passes the point where CombatTracker.recordDamage would make the victim enter combat to
 * CityCombatSprint.enter, together with the tracker, the damage source and the amount.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.specialbook.CityCombatSprint;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(CombatTracker.class)
abstract class CityCombatEntryMixin {
    @WrapOperation(
            method = "recordDamage(Lnet/minecraft/world/damagesource/DamageSource;F)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;onEnterCombat()V"),
            require = 1,
            allow = 1
    )
    private void dtc$cityCombatEntry(
            LivingEntity victim,
            Operation<Void> originalOperation,
            DamageSource source,
            float amount
    ) {
        // The original onEnterCombat call is passed as a callback instead of being made here, so
        // it runs only if and when CityCombatSprint.enter invokes it.
        CityCombatSprint.enter(
                (CombatTracker) (Object) this,
                victim,
                source,
                amount,
                () -> originalOperation.call(victim)
        );
    }
}
