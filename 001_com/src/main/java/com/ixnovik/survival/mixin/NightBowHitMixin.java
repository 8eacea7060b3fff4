/*
 * Routes arrow hits on entities through UnseenBowHit and NightBowHit at three points in
 * onHitEntity: around the whole method, at the rounding of base damage and at the damage call.
 * Both helpers see the rounded base unchanged, then may alter the damage passed to the target,
 * NightBowHit first and UnseenBowHit second.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.NightBowHit;
import com.ixnovik.survival.combat.UnseenBowHit;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AbstractArrow.class)
public abstract class NightBowHitMixin {
    @WrapMethod(method = "onHitEntity(Lnet/minecraft/world/phys/EntityHitResult;)V")
    private void dtc$nightImpact(EntityHitResult result,
                                 Operation<Void> original) {
        // UnseenBowHit is outermost and NightBowHit sits inside it; the original body runs only
        // from the innermost callback, so vanilla hit handling happens only if both helpers invoke
        // their callbacks.
        UnseenBowHit.hit((AbstractArrow) (Object) this, result.getEntity(), () ->
                NightBowHit.hit((AbstractArrow) (Object) this,
                        result.getEntity(), () -> original.call(result)));
    }

    @WrapOperation(method = "onHitEntity(Lnet/minecraft/world/phys/EntityHitResult;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/util/Mth;ceil(D)I"),
            require = 1, allow = 1)
    private int dtc$observeUnchangedBasis(double base,
                                          Operation<Integer> original) {
        // Observation only: the ceil result is reported to both helpers and returned unchanged, so
        // vanilla damage rounding is unaffected.
        int result = original.call(base);
        NightBowHit.observedBasis((AbstractArrow) (Object) this, result);
        UnseenBowHit.basis((AbstractArrow) (Object) this, result);
        return result;
    }

    @WrapOperation(method = "onHitEntity(Lnet/minecraft/world/phys/EntityHitResult;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;hurtOrSimulate(Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
            require = 1, allow = 1)
    private boolean dtc$nightDamage(Entity target, DamageSource source,
                                    float damage,
                                    Operation<Boolean> original) {
        // NightBowHit gets the raw damage and hands on a reduced value; UnseenBowHit receives both
        // the raw and the reduced amounts, and its adjusted value is what reaches hurtOrSimulate.
        return NightBowHit.hurt((AbstractArrow) (Object) this, target, source,
                damage, reduced -> UnseenBowHit.hurt((AbstractArrow) (Object) this,
                        target, source, damage, (float) reduced, adjusted ->
                        original.call(target, source, (float) adjusted)));
    }
}
