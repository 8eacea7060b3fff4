/*
 * Lets HardyReserveBleeding act at two levels of effect removal: around the whole removeEffect
 * call, and around the inner removeEffectNoUpdate call that takes the effect off. The outer
 * wrapper runs first. The inner one is reached only if the outer handler runs the original body.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.HardyReserveBleeding;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Routes effect removal through {@link HardyReserveBleeding}. */
@Mixin(LivingEntity.class)
abstract class LivingHardyReserveRemovalMixin {
    /**
     * Require and allow of 1 make application fail unless removeEffect is matched exactly once.
     */
    @WrapMethod(
            method = "removeEffect(Lnet/minecraft/core/Holder;)Z",
            require = 1, allow = 1)
    private boolean dtc$confirmedKillRemoval(Holder<MobEffect> effect,
                                             Operation<Boolean> original) {
        return HardyReserveBleeding.aroundRemoval((LivingEntity) (Object) this, effect,
                () -> original.call(effect));
    }

    @WrapOperation(
            method = "removeEffect(Lnet/minecraft/core/Holder;)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;"
                            + "removeEffectNoUpdate(Lnet/minecraft/core/Holder;)"
                            + "Lnet/minecraft/world/effect/MobEffectInstance;"),
            require = 1, allow = 1)
    private MobEffectInstance dtc$exactBleedingRemoval(LivingEntity target,
                                                       Holder<MobEffect> effect,
                                                       Operation<MobEffectInstance> original) {
        // Whatever commitRemoval returns is what removeEffect then receives as the removed
        // instance.
        return HardyReserveBleeding.commitRemoval(target, effect,
                () -> original.call(target, effect));
    }
}
