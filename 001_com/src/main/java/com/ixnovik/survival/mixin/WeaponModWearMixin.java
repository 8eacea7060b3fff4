/*
 * Item wear through the weapon mods: the durability a stack is about to lose is reduced by its
 * active WEAR parts (one roll of the level's random per point), and a kept tool or weapon about to
 * break stays pinned at its maximum damage instead (ToolBreakage), so its break is skipped.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.weaponmod.ToolBreakage;
import com.ixnovik.survival.weaponmod.WeaponModRules;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStack.class)
abstract class WeaponModWearMixin {
    @ModifyVariable(method = "hurtAndBreak(ILnet/minecraft/server/level/ServerLevel;Lnet/minecraft/server/level/ServerPlayer;Ljava/util/function/Consumer;)V",
            at = @At("HEAD"), argsOnly = true, require = 1, allow = 1)
    private int dtc$modWear(int amount, int ignored, ServerLevel level, ServerPlayer player,
                            Consumer<Item> onBreak) {
        return WeaponModRules.wear((ItemStack) (Object) this, amount, level.getRandom()::nextDouble);
    }

    @Inject(method = "applyDamage", at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private void dtc$keepInsteadOfBreaking(int damage, ServerPlayer player, Consumer<Item> onBreak,
                                           CallbackInfo callback) {
        if (ToolBreakage.keepInsteadOfBreaking((ItemStack) (Object) this, damage, player)) {
            callback.cancel();
        }
    }
}
