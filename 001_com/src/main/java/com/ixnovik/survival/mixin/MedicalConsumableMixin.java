/*
 * Opens the measured-drink and medical use scopes just before a consumed item stack is reduced,
 * and closes them right after.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.compat.drink.MeasuredDrinkUse;
import com.ixnovik.survival.medicine.MedicalUseScope;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Brackets {@code ItemStack.consume} in {@code Consumable.onConsume} with the
 * drink and medical use scopes.
 */
@Mixin(Consumable.class)
abstract class MedicalConsumableMixin {
    @WrapOperation(
            method = "onConsume",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;consume(ILnet/minecraft/world/entity/LivingEntity;)V"),
            require = 1, allow = 1)
    private void dtc$confirmConsumed(ItemStack stack, int amount, LivingEntity entity,
                                     Operation<Void> original) {
        // Each scope returns an opaque token that must be passed back to its own afterConsume. The
        // drink scope opens before the medical one.
        Object drink = MeasuredDrinkUse.beforeConsume(stack, amount, entity);
        Object medical = MedicalUseScope.beforeConsume(stack, amount, entity);
        original.call(stack, amount, entity);
        // Both scopes close in the order they opened, drink first, not in reverse.
        MeasuredDrinkUse.afterConsume(drink);
        MedicalUseScope.afterConsume(medical);
    }
}
