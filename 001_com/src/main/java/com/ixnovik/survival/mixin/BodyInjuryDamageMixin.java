/*
 * The living damage steps BodyInjuryProducer follows for a running attack: the whole hurtServer,
 * NeoForge's incoming-damage hook in it and its call of actuallyHurt.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.injury.BodyInjuryProducer;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps three steps of LivingEntity.hurtServer and hands each to BodyInjuryProducer along with a
 * callback that runs the original step, so the producer decides what happens around it. The
 * whole-method wrap is outermost, and the incoming-damage hook and the actuallyHurt calls run
 * inside it, so on one hurt the producer sees them nested in that order. The mixin itself passes
 * the original arguments through as they came.
 */
@Mixin(LivingEntity.class)
abstract class BodyInjuryDamageMixin {
    /**
     * Wrapping the whole method means the producer sees the start and end of every hurt of any
     * living entity, not only hurts from an attack it is following.
     */
    @WrapMethod(method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean dtc$injuryLiving(ServerLevel level, DamageSource source, float amount,
                                     Operation<Boolean> original) {
        // The producer gets only the entity and source; the lambda captures level and amount for
        // the original call.
        return BodyInjuryProducer.living((LivingEntity) (Object) this, source,
                () -> original.call(level, source, amount));
    }

    /**
     * remap is off because the target is a NeoFab hook rather than a game method with mapped
     * names; require = 1 makes loading fail when the hook call is not found.
     */
    @WrapOperation(method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(value = "INVOKE", remap = false,
                    target = "Lde/calsator/neofab/neoforge/common/CommonHooks;onEntityIncomingDamage(Lnet/minecraft/world/entity/LivingEntity;Lde/calsator/neofab/neoforge/common/damagesource/DamageContainer;)Z"),
            require = 1)
    private boolean dtc$injuryIncoming(LivingEntity entity, DamageContainer container,
                                       Operation<Boolean> original) {
        // Whatever boolean the producer returns stands in for the hook's result inside hurtServer.
        return BodyInjuryProducer.incoming(entity, container, () -> original.call(entity, container));
    }

    /** Both of hurtServer's actuallyHurt calls (inside and after the invulnerability window). */
    @WrapOperation(method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;actuallyHurt(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)V"),
            require = 1)
    private void dtc$injuryActual(LivingEntity entity, ServerLevel level, DamageSource source,
                                  float amount, Operation<Void> original) {
        // actuallyHurt returns nothing, so the producer can only choose whether and when the
        // original call runs.
        BodyInjuryProducer.actualDelegate(entity, source, () -> original.call(entity, level, source, amount));
    }
}
