/*
 * Brackets ServerPlayer.hurtServer with ArmorGapDamageScope scopes while a scope is active. The
 * whole method is wrapped by a hurtEntry scope at Stage.SERVER_PLAYER. The super call to
 * Player.hurtServer inside it is wrapped by a delegate scope at Stage.PLAYER. The scope therefore
 * sees entry into the server-player layer first, then the hand-off to the player layer. When
 * active() is false, both wrappers call straight through and open no scope.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.weapon.ArmorGapDamageScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerPlayer.class)
abstract class ServerPlayerArmorGapMixin {
    @WrapMethod(
            method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            require = 1,
            allow = 1)
    private boolean dtc$boundEntry(
            ServerLevel level,
            DamageSource source,
            float amount,
            Operation<Boolean> original) {
        // active() is read on every call, so damage dealt outside an active scope never creates an
        // entry resource.
        if (!ArmorGapDamageScope.active()) {
            return original.call(level, source, amount);
        }
        // Try-with-resources closes the entry when hurtServer returns or throws. This keeps the
        // scope from outliving this call.
        try (var ignored = ArmorGapDamageScope.hurtEntry(
                (ServerPlayer) (Object) this, level, source, ArmorGapDamageScope.Stage.SERVER_PLAYER)) {
            return original.call(level, source, amount);
        }
    }

    /**
     * Only the invocation of Player.hurtServer inside this method, the super call, is wrapped;
     * require and allow demand exactly one such site.
     */
    @WrapOperation(
            method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
            require = 1,
            allow = 1)
    private boolean dtc$exactSuper(
            ServerPlayer self,
            ServerLevel level,
            DamageSource source,
            float amount,
            Operation<Boolean> parent) {
        if (!ArmorGapDamageScope.active()) {
            return parent.call(self, level, source, amount);
        }
        // This runs while the hurtEntry scope from dtc$boundEntry is still open, so the delegate
        // scope closes first and the entry scope closes after it.
        try (var ignored = ArmorGapDamageScope.delegate(
                self, level, source, ArmorGapDamageScope.Stage.PLAYER)) {
            return parent.call(self, level, source, amount);
        }
    }
}
