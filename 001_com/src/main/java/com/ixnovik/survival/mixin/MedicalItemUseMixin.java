/*
 * Wraps ItemStack.finishUsingItem in a measured-drink scope and, nested inside it, a medical-use
 * scope, so both are open while vanilla finishes using the item; the drink scope opens first and
 * closes last.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.compat.drink.MeasuredDrinkUse;
import com.ixnovik.survival.medicine.MedicalUseScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemStack.class)
abstract class MedicalItemUseMixin {
    @WrapMethod(method = "finishUsingItem")
    private ItemStack dtc$medicalUse(Level level, LivingEntity entity,
                                     Operation<ItemStack> operation) {
        // Opened before its try, so a failing open leaves nothing to close; the finally closes it
        // even when the medical scope or the original call throws.
        MeasuredDrinkUse.Scope drinks = MeasuredDrinkUse.open(
                (ItemStack) (Object) this, level, entity);
        try {
            MedicalUseScope.Scope medical = MedicalUseScope.open(
                    (ItemStack) (Object) this, level, entity);
            try {
                ItemStack result = operation.call(level, entity);
                // Reached only when the original returns normally; on an exception both scopes are
                // closed without finish being called.
                medical.finish(result);
                return result;
            } finally {
                medical.close();
            }
        } finally {
            drinks.close();
        }
    }
}
