/*
 * Wraps the pre-damage hook in Player.actuallyHurt so QuickRecoveryGuardService can open a session
 * before the hook runs and adjust the damage it returns. The guard's condition is passed as a
 * supplier, so the service decides whether and when to evaluate it.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.armor.QuickRecoveryGuardService;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

import java.util.Stack;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
abstract class PlayerQuickRecoveryMixin {
    @WrapOperation(
            method = "actuallyHurt(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)V",
            at = @At(value = "INVOKE", target = "Lde/calsator/neofab/neoforge/common/CommonHooks;onLivingDamagePre(Lnet/minecraft/world/entity/LivingEntity;Lde/calsator/neofab/neoforge/common/damagesource/DamageContainer;)F", remap = false),
            require = 1, allow = 1)
    private float dtc$afterDamagePre(
            LivingEntity entity, DamageContainer container, Operation<Float> operation) {
        // The session opens before the original hook, so it sees the container before the hook's
        // handlers have processed it.
        var session =
                QuickRecoveryGuardService.before(entity, container);
        float damage = operation.call(entity, container);
        // The guard applies only when this player's innermost open damage
        // container is the one just processed.
        return QuickRecoveryGuardService.after(session, damage, () ->
        {
            // Another entity's damage never qualifies; the cast to Object lets the mixin instance
            // be compared with the entity.
            if ((Object) entity != this) return false;
            Stack<?> containers =
                    ((LivingDamageContainerAccessor) entity).dtc$damageContainers();
            // The check uses identity, not equals, so only this exact container object counts; a
            // null or empty stack yields false.
            return containers != null && !containers.empty()
                    && containers.peek() == container;
        });
    }
}
