/*
 * The damage source of a player's melee attack passes through SpearStabService.meleeSource, which
 * makes an adapted spear's hit a plain player attack.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.SpearStabService;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
abstract class SpearMeleeSourceMixin {
    @WrapOperation(method = "attack(Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;createAttackSource(Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/world/damagesource/DamageSource;"),
            require = 1, allow = 1)
    private DamageSource dtc$meleeSource(Player player, ItemStack stack,
                                         Operation<DamageSource> original) {
        return SpearStabService.meleeSource(player, stack, original.call(player, stack));
    }
}
