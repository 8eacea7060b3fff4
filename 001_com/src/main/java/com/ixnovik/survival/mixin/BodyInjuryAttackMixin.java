/*
 * A mob's melee hit on its target runs inside BodyInjuryProducer.attack, which follows the hit
 * through the target's damage steps (BodyInjuryDamageMixin, BodyInjuryPlayerMixin) and rolls a
 * body injury when a zombie's bare-handed hit really cost a player health.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.injury.BodyInjuryProducer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Mob.class)
abstract class BodyInjuryAttackMixin {
    @WrapOperation(method = "doHurtTarget(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
            require = 1, allow = 1)
    private boolean dtc$injuryAttack(Entity target, ServerLevel level, DamageSource source,
                                     float damage, Operation<Boolean> original) {
        return BodyInjuryProducer.attack((Mob) (Object) this, target, level, source, damage,
                () -> original.call(target, level, source, damage));
    }
}
