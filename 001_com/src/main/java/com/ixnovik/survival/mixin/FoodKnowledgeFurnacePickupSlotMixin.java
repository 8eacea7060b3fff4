/*
 * Routes Slot.safeInsert(ItemStack, int) through FoodKnowledgeBundleRuntime.safeInsert and asks its
 * beforeInsert, with the slot's present stack and the amount to move, before the slot takes any of
 * it; a refusal leaves the stack whole. Outside a bundle's click both hand on to
 * FoodKnowledgeFurnacePickupRuntime. Both pass the same lookup, created in this mixin.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeBundleRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;

import java.lang.invoke.MethodHandles;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gates a counted insert into a furnace's input by the food knowledge runtime. */
@Mixin(Slot.class)
abstract class FoodKnowledgeFurnacePickupSlotMixin {
    @Unique
    private static final MethodHandles.Lookup dtc$knowledgeSafeInsertOrigin = MethodHandles.lookup();

    @WrapMethod(method = "safeInsert(Lnet/minecraft/world/item/ItemStack;I)Lnet/minecraft/world/item/ItemStack;")
    private ItemStack dtc$knowledgeSafeInsert(ItemStack stack, int increment, Operation<ItemStack> vanilla) {
        return FoodKnowledgeBundleRuntime.safeInsert(dtc$knowledgeSafeInsertOrigin, (Slot) (Object) this, stack,
                increment, () -> vanilla.call(stack, increment));
    }

    /** After the amount is known and found positive, where the slot's stack is asked whether it is empty. */
    @Inject(method = "safeInsert(Lnet/minecraft/world/item/ItemStack;I)Lnet/minecraft/world/item/ItemStack;",
            at = @At(value = "INVOKE", ordinal = 1, target = "Lnet/minecraft/world/item/ItemStack;isEmpty()Z"),
            cancellable = true)
    private void dtc$knowledgeBeforeInsert(ItemStack stack, int increment, CallbackInfoReturnable<ItemStack> callback,
            @Local(name = "current") ItemStack current, @Local(name = "amount") int amount) {
        if (!FoodKnowledgeBundleRuntime.beforeInsert(dtc$knowledgeSafeInsertOrigin, (Slot) (Object) this, stack,
                increment, current, amount)) {
            callback.setReturnValue(stack);
        }
    }
}
