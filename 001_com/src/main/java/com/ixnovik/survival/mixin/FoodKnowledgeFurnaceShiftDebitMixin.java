/*
 * Asks FoodKnowledgeFurnaceShiftRuntime.beforeDebit before moveItemStackTo takes from the moved
 * stack (a merge shrinks it, a place into an empty slot splits it); a refusal ends the move unmoved.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeFurnaceShiftRuntime;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Rechecks a guarded shift-click just before its source stack is debited. */
@Mixin(AbstractContainerMenu.class)
abstract class FoodKnowledgeFurnaceShiftDebitMixin {
    @Inject(method = "moveItemStackTo(Lnet/minecraft/world/item/ItemStack;IIZ)Z",
            at = {@At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;shrink(I)V"),
                    @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;split(I)"
                            + "Lnet/minecraft/world/item/ItemStack;")},
            cancellable = true)
    private void dtc$knowledgeBeforeDebit(ItemStack stack, int start, int end, boolean reversed,
            CallbackInfoReturnable<Boolean> callback) {
        if (!FoodKnowledgeFurnaceShiftRuntime.beforeDebit((AbstractContainerMenu) (Object) this,
                stack, start, end, reversed)) callback.setReturnValue(false);
    }
}
