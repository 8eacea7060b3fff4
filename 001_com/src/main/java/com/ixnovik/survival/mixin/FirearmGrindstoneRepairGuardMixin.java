/*
 * Short-circuits GrindstoneMenu.mergeItems at its head. If FirearmDurabilityStacks.managed reports
 * either input as managed, the method returns an empty stack without running vanilla's merge, so
 * such stacks are never combined.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.weapon.FirearmDurabilityStacks;

import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prevents the grindstone from merging items when either input is a managed
 * firearm; the merge then yields an empty result.
 */
@Mixin(GrindstoneMenu.class)
abstract class FirearmGrindstoneRepairGuardMixin {
    @Inject(
            method = "mergeItems",
            at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private void dtc$preserveFirearmState(
            ItemStack first, ItemStack second,
            CallbackInfoReturnable<ItemStack> cir) {
        if (FirearmDurabilityStacks.managed(first)
                || FirearmDurabilityStacks.managed(second)) {
            // setReturnValue on a cancellable injection ends mergeItems here. Pairs where neither
            // stack is managed fall through to vanilla unchanged.
            cir.setReturnValue(ItemStack.EMPTY);
        }
    }
}
