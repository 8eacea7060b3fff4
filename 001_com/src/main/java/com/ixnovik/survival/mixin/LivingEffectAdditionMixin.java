/*
 * Routes every effect addition through the hooks that watch it: MedicalUseScope may replace a
 * medicine's Regeneration with a reserve dose (the addition then adds nothing), and the cutting
 * bleed and long reach services wrap the addition and are asked, just before the effect goes into
 * the map, whether it may; the cutting bleed learns afterwards that its effect went in. A removal
 * is reported to MedicalUseScope with whether an effect was taken off.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.CuttingBleedService;
import com.ixnovik.survival.combat.LongReachControlService;
import com.ixnovik.survival.medicine.MedicalUseScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class LivingEffectAdditionMixin {
    @WrapMethod(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z")
    private boolean dtc$aroundAddition(MobEffectInstance effect, Entity source,
                                       Operation<Boolean> original) {
        LivingEntity self = (LivingEntity) (Object) this;
        // A replaced Regeneration adds nothing: the dose went into the survival reserve.
        if (MedicalUseScope.replaceRegeneration(self, effect)) return false;
        return CuttingBleedService.aroundAddition(self, effect, source,
                () -> LongReachControlService.aroundAddition(self, effect, source,
                        () -> original.call(effect, source)));
    }

    /** Just before a new effect goes into the map; a refusal leaves the entity unchanged. */
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
            cancellable = true, require = 1, allow = 1)
    private void dtc$permitCommit(MobEffectInstance effect, Entity source,
                                  CallbackInfoReturnable<Boolean> callback) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!CuttingBleedService.permitCommit(self, effect, source)
                || !LongReachControlService.permitCommit(self, effect, source, true)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                    shift = At.Shift.AFTER),
            require = 1, allow = 1)
    private void dtc$committed(MobEffectInstance effect, Entity source,
                               CallbackInfoReturnable<Boolean> callback) {
        CuttingBleedService.committed((LivingEntity) (Object) this, effect, source);
    }

    @Inject(method = "removeEffect(Lnet/minecraft/core/Holder;)Z", at = @At("RETURN"), require = 1)
    private void dtc$removed(Holder<MobEffect> effect, CallbackInfoReturnable<Boolean> callback) {
        MedicalUseScope.removed((LivingEntity) (Object) this, effect, callback.getReturnValueZ());
    }
}
