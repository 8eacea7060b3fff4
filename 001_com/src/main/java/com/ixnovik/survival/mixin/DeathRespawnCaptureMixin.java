/*
 * Wraps ServerPlayer.die in a DeathRespawnService death scope and reports the result of the
 * NeoForge death hook from inside it. The scope opens before the original die runs, so
 * afterDeathHook, which die reaches, runs while the scope is open. completedNormally is reached
 * only if die returns without throwing, and try-with-resources closes the scope either way.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.respawn.DeathRespawnService;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerPlayer.class)
abstract class DeathRespawnCaptureMixin {
    @WrapMethod(method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V", require = 1, allow = 1)
    private void dtc$actualDeath(DamageSource damageSource, Operation<Void> original) {
        // The scope closes even when die throws, but then completedNormally is skipped.
        try (DeathRespawnService.Death death = DeathRespawnService.begin((ServerPlayer) (Object) this)) {
            original.call(damageSource);
            death.completedNormally();
        }
    }

    @WrapOperation(method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V",
            at = @At(value = "INVOKE", target = "Lde/calsator/neofab/neoforge/common/CommonHooks;onLivingDeath(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;)Z"),
            require = 1, allow = 1)
    private boolean dtc$confirmedDeath(LivingEntity player, DamageSource damageSource, Operation<Boolean> original) {
        // The hook's result, which this code treats as a cancellation flag, is returned unchanged,
        // so die's own branching is not affected.
        boolean cancelled = original.call(player, damageSource);
        DeathRespawnService.afterDeathHook(player, cancelled);
        return cancelled;
    }
}
