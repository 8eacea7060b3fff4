/*
 * Threads a set of combat scopes around server-side damage and death of living entities. Entry
 * into hurtServer, the NeoForge incoming-damage hook, the post-damage hook and the die call made
 * from hurtServer are each wrapped in a fixed chain of scopes. Each scope receives the rest of its
 * chain as a callback, and the vanilla call sits at the innermost end. Every die call also opens a
 * death scope. Right after the killing blow is handled, confirmation hooks run, but only if the
 * entity is marked dead. Reordering the nested lambdas changes which scope surrounds, and can
 * override, which.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.BrawlingDamageScope;
import com.ixnovik.survival.combat.CombatRecoveryScope;
import com.ixnovik.survival.combat.MeleeSkillDamageScope;
import com.ixnovik.survival.combat.PowerHeadLossScope;
import com.ixnovik.survival.combat.SweepingBlowScope;
import com.ixnovik.survival.combat.TeamMeleeDamageScope;
import com.ixnovik.survival.combat.ThemedMeleeScope;
import com.ixnovik.survival.combat.UnseenOpeningScope;
import com.ixnovik.survival.specialbook.DeviceBookRuntime;
import com.ixnovik.survival.weapon.ArmorGapDamageScope;
import com.ixnovik.survival.weapon.MeasuredShotDeathClaim;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingBrawlingDamageMixin {
    /**
     * The entity's vanilla dead flag, read only to gate the confirmed-death hooks.
     */
    @Shadow protected boolean dead;

    /**
     * Only BrawlingDamageScope receives the level and the vanilla operation. Every outer scope
     * gets just the entity, source and amount, plus a supplier for the rest of the chain.
     */
    @WrapMethod(method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean dtc$boundEntry(ServerLevel level, DamageSource source, float amount,
                                   Operation<Boolean> original) {
        return ThemedMeleeScope.livingEntry((LivingEntity) (Object) this, source, amount,
                () -> PowerHeadLossScope.livingEntry((LivingEntity) (Object) this, source, amount,
                () -> TeamMeleeDamageScope.livingEntry((LivingEntity) (Object) this, source, amount,
                () -> CombatRecoveryScope.livingEntry((LivingEntity) (Object) this, source, amount,
                () -> MeleeSkillDamageScope.livingEntry((LivingEntity) (Object) this, source, amount,
                () -> UnseenOpeningScope.livingEntry((LivingEntity) (Object) this, source, amount,
                () -> SweepingBlowScope.livingEntry((LivingEntity) (Object) this, source, amount,
                () -> BrawlingDamageScope.livingEntry((LivingEntity) (Object) this, level, source, amount,
                        original))))))));
    }

    /**
     * Wraps NeoForge's incoming-damage hook inside hurtServer. Remap is off because the target is
     * a NeoForge class, and require 1 makes application fail if the call is absent.
     */
    @WrapOperation(
            method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(value = "INVOKE", remap = false,
                    target = "Lde/calsator/neofab/neoforge/common/CommonHooks;onEntityIncomingDamage(Lnet/minecraft/world/entity/LivingEntity;Lde/calsator/neofab/neoforge/common/damagesource/DamageContainer;)Z"),
            require = 1)
    private boolean dtc$boundContainer(LivingEntity entity, DamageContainer container,
                                       Operation<Boolean> original) {
        // ArmorGapDamageScope is told first, outside the chain and whatever the chain later
        // returns, using the container's original, unmodified damage.
        ArmorGapDamageScope.incoming(entity, container.getSource(), container.getOriginalDamage(),
                container);
        // The nesting order matches the entry chain, so each scope's incoming handler sits where
        // its entry handler sits.
        return ThemedMeleeScope.incoming(entity, container,
                () -> PowerHeadLossScope.incoming(entity, container,
                () -> TeamMeleeDamageScope.incoming(entity, container,
                () -> CombatRecoveryScope.incoming(entity, container,
                () -> MeleeSkillDamageScope.incoming(entity, container,
                () -> UnseenOpeningScope.incoming(entity, container,
                () -> SweepingBlowScope.incoming(entity, container,
                        () -> BrawlingDamageScope.incoming(entity, container, original))))))));
    }

    /**
     * Covers every call of die, including those not made from hurtServer.
     */
    @WrapMethod(method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V")
    private void dtc$measuredDeathInvocation(DamageSource source,
                                             Operation<Void> original) {
        // The death scope is closed whether die returns or throws, and PowerHeadLossScope wraps
        // the original call inside it.
        try (MeasuredShotDeathClaim.DeathScope ignored =
                     ArmorGapDamageScope.deathInvocation((LivingEntity) (Object) this, source)) {
            PowerHeadLossScope.deathEntry((LivingEntity) (Object) this, source,
                    () -> original.call(source));
        }
    }

    /**
     * Runs right after the first handleKillingBlow call in die. Require and allow of 1 make
     * application fail unless exactly one such point is matched.
     */
    @Inject(
            method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V",
            at = @At(
                    value = "INVOKE", ordinal = 0,
                    target = "Lnet/minecraft/world/entity/LivingEntity;handleKillingBlow()V", shift = At.Shift.AFTER),
            require = 1, allow = 1)
    private void dtc$confirmedBrawlingDeath(DamageSource source, CallbackInfo callback) {
        // The confirmation hooks run only when the dead flag is already set at this point.
        if (!this.dead) return;
        ArmorGapDamageScope.confirmedDeath((LivingEntity) (Object) this, source);
        PowerHeadLossScope.confirmedDeath((LivingEntity) (Object) this, source);
        CombatRecoveryScope.confirmedDeath((LivingEntity) (Object) this, source);
        SweepingBlowScope.confirmedDeath((LivingEntity) (Object) this, source);
        BrawlingDamageScope.confirmedDeath((LivingEntity) (Object) this, source);
        DeviceBookRuntime.confirmedDeath((LivingEntity) (Object) this, source);
    }

    /**
     * Wraps NeoForge's post-damage hook, and the scopes receive the container's new damage.
     */
    @WrapOperation(
            method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/calsator/neofab/neoforge/common/CommonHooks;onLivingDamagePost(Lnet/minecraft/world/entity/LivingEntity;Lde/calsator/neofab/neoforge/common/damagesource/DamageContainer;)V",
                    remap = false),
            require = 1)
    private void dtc$finishedBrawlingDamage(LivingEntity entity, DamageContainer container,
                                            Operation<Void> original) {
        ArmorGapDamageScope.finished(entity, container.getSource(), container,
                container.getNewDamage());
        SweepingBlowScope.finished(entity, container);
        CombatRecoveryScope.damageFinished(entity, container);
        // Only BrawlingDamageScope receives the original operation, so whether the NeoForge post
        // hook fires at all rests with it.
        BrawlingDamageScope.damageFinished(entity, container, original);
    }

    /**
     * Wraps only the die call inside hurtServer. When this chain reaches the vanilla call, die
     * then enters its own method wrapper above.
     */
    @WrapOperation(
            method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;die(Lnet/minecraft/world/damagesource/DamageSource;)V"),
            require = 1)
    private void dtc$nativeFatalBrawlingCall(LivingEntity entity, DamageSource source,
                                             Operation<Void> original) {
        // This chain starts with SweepingBlowScope, not ThemedMeleeScope, and puts PowerHeadLoss
        // before ArmorGap, unlike the other chains.
        SweepingBlowScope.nativeDeathCall(entity, source,
                () -> PowerHeadLossScope.deathCall(entity, source,
                () -> ArmorGapDamageScope.nativeDeathCall(entity, source,
                () -> CombatRecoveryScope.nativeDeathCall(entity, source,
                () -> BrawlingDamageScope.nativeDeathCall(entity, source, original)))));
    }
}
