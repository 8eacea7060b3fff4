/*
 * Refuses the crafting grid's repair of two items when EquipmentGridRepairGuard blocks either of
 * them (firearms, DTC gear and what equipment profiles do not clear as ordinary).
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.equipment.EquipmentGridRepairGuard;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RepairItemRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RepairItemRecipe.class)
abstract class EquipmentGridRepairGuardMixin {
    @Inject(method = "canCombine(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void dtc$equipmentGridRepair(ItemStack first, ItemStack second, CallbackInfoReturnable<Boolean> callback) {
        if (EquipmentGridRepairGuard.blocks(first) || EquipmentGridRepairGuard.blocks(second)) callback.setReturnValue(false);
    }
}
