/*
 * The damage source of a player's melee attack (Player.createAttackSource, which the attack asks
 * for its weapon's source) passes through SpearStabService.meleeSource, which makes an adapted
 * spear's hit a plain player attack.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.SpearStabService;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
abstract class SpearMeleeSourceMixin {
    @ModifyReturnValue(method = "createAttackSource(Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/world/damagesource/DamageSource;",
            at = @At("RETURN"), require = 1, allow = 1)
    private DamageSource dtc$meleeSource(DamageSource source,
                                         @Local(argsOnly = true) ItemStack stack) {
        return SpearStabService.meleeSource((Player) (Object) this, stack, source);
    }
}
