/*
 * Marks the stages of Player.hurtServer for ArmorGapDamageScope while that scope is active: the
 * whole method runs inside a PLAYER entry, and its call to the parent Avatar.hurtServer runs
 * inside a LIVING delegate nested within it. When the scope is inactive, both wrappers pass
 * straight through with no entries opened.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.weapon.ArmorGapDamageScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
abstract class PlayerArmorGapMixin {
    @WrapMethod(method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            require = 1, allow = 1)
    private boolean dtc$boundEntry(ServerLevel level, DamageSource source,
                                   float amount,
                                   Operation<Boolean> original) {
        if (!ArmorGapDamageScope.active()) {
            return original.call(level, source, amount);
        }
        // try-with-resources closes the entry whether the original returns or throws, keeping
        // entries balanced; the variable itself is never read.
        try (var ignored = ArmorGapDamageScope.hurtEntry((Player)(Object) this,
                level, source, ArmorGapDamageScope.Stage.PLAYER)) {
            return original.call(level, source, amount);
        }
    }

    /**
     * Targets the super call from Player.hurtServer into Avatar.hurtServer, so the LIVING stage
     * covers the parent's handling of the same hit.
     */
    @WrapOperation(method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Avatar;hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
            require = 1, allow = 1)
    private boolean dtc$exactSuper(Player player, ServerLevel level,
                                   DamageSource source, float amount,
                                   Operation<Boolean> original) {
        if (!ArmorGapDamageScope.active()) {
            return original.call(player, level, source, amount);
        }
        // Uses delegate rather than hurtEntry, passing the same player, level and source with the
        // LIVING stage, opened and closed around the super call only.
        try (var ignored = ArmorGapDamageScope.delegate(player, level, source,
                ArmorGapDamageScope.Stage.LIVING)) {
            return original.call(player, level, source, amount);
        }
    }
}
