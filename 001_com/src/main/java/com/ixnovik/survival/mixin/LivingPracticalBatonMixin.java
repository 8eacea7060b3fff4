/*
 * Routes LivingEntity damage through PracticalShockStorage and PracticalBatonScope at several
 * points. hurtServer is wrapped with PracticalShockStorage outside PracticalBatonScope around the
 * original. At the incoming-damage hook, PracticalShockStorage sees the container before
 * PracticalBatonScope wraps the hook call. After damage, PracticalBatonScope.damageFinished runs
 * ahead of the post-damage hook. In actuallyHurt, one damage read is replaced by
 * PracticalShockStorage.healthAmount, and PracticalShockStorage.tick runs at the end of every
 * entity tick.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.PracticalBatonScope;
import com.ixnovik.survival.combat.PracticalShockStorage;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingPracticalBatonMixin {
    /**
     * The lambdas capture the wrapper's own parameters, so the original always receives the level,
     * source and amount as they arrived. If either scope does not invoke its continuation,
     * hurtServer itself does not run.
     */
    @WrapMethod(method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean dtc$practicalEntry(
            ServerLevel level,
            DamageSource damageSource,
            float amount,
            Operation<Boolean> original
    ) {
        LivingEntity entity = (LivingEntity) (Object) this;
        return PracticalShockStorage.livingEntry(
                entity, damageSource, amount,
                () -> PracticalBatonScope.livingEntry(
                        entity, damageSource, amount, () -> original.call(level, damageSource, amount)
                )
        );
    }

    /**
     * allow = 1 limits this to a single matched hook call in hurtServer.
     */
    @WrapOperation(
            method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/calsator/neofab/neoforge/common/CommonHooks;onEntityIncomingDamage(Lnet/minecraft/world/entity/LivingEntity;Lde/calsator/neofab/neoforge/common/damagesource/DamageContainer;)Z",
                    remap = false
            ),
            require = 1,
            allow = 1
    )
    private boolean dtc$practicalIncoming(
            LivingEntity entity,
            DamageContainer container,
            Operation<Boolean> original
    ) {
        // Called on every incoming hook call, before the baton scope and independent of its
        // outcome; its return value is ignored.
        PracticalShockStorage.incoming(entity, container, container.getSource());
        return PracticalBatonScope.incoming(
                entity, container, () -> original.call(entity, container)
        );
    }

    /**
     * require = 0, unlike the other injections here, so the mixin still applies if this hook call
     * is not found.
     */
    @WrapOperation(
            method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/calsator/neofab/neoforge/common/CommonHooks;onLivingDamagePost(Lnet/minecraft/world/entity/LivingEntity;Lde/calsator/neofab/neoforge/common/damagesource/DamageContainer;)V",
                    remap = false
            ),
            require = 0
    )
    private void dtc$practicalFinished(
            LivingEntity entity, DamageContainer container, Operation<Void> original
    ) {
        // damageFinished always runs before the original hook, and the hook is always called
        // afterwards.
        PracticalBatonScope.damageFinished(entity, container);
        original.call(entity, container);
    }

    /**
     * The slice starts at setAbsorptionAmount, so ordinal 0 matches the first getNewDamage read
     * after absorption is set rather than any earlier read.
     */
    @WrapOperation(
            method = "actuallyHurt(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/calsator/neofab/neoforge/common/damagesource/DamageContainer;getNewDamage()F",
                    remap = false,
                    ordinal = 0
            ),
            slice = @Slice(from = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;setAbsorptionAmount(F)V"
            )),
            require = 1,
            allow = 1
    )
    private float dtc$practicalPulseHealth(
            DamageContainer container, Operation<Float> original
    ) {
        // The value the original read returns is passed in, and the result of healthAmount
        // replaces it for this one read only.
        return PracticalShockStorage.healthAmount(
                (LivingEntity) (Object) this, container, container.getSource(), original.call(container)
        );
    }

    /**
     * At TAIL, the storage tick runs after the rest of LivingEntity.tick on every entity.
     */
    @Inject(method = "tick()V", at = @At("TAIL"), require = 1, allow = 1)
    private void dtc$practicalTick(CallbackInfo callback) {
        PracticalShockStorage.tick((LivingEntity) (Object) this);
    }
}
