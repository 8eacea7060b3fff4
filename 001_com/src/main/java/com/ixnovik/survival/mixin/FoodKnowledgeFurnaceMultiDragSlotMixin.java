/*
 * Wraps Slot's setByPlayer overloads and set in full, and also wraps each call in vanilla's chain
 * from setByPlayer to the pair overload, to set, to Container.setItem. Every layer goes to
 * FoodKnowledgeFurnaceMultiDragRuntime with a callback that continues vanilla. A one-argument
 * player write passes slotOne, pairFromOne, slotPair, setFromPair, slotSet and containerFromSet in
 * that order, and the runtime can stop it at any layer by not running the callback.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeFurnaceMultiDragRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the Slot write methods and the calls between them through
 * {@link FoodKnowledgeFurnaceMultiDragRuntime}.
 */
@Mixin(Slot.class)
public abstract class FoodKnowledgeFurnaceMultiDragSlotMixin {
    /**
     * Entry point for a player write that gives only the new stack. Vanilla's body then calls the
     * pair overload, which pairFromOne intercepts.
     */
    @WrapMethod(method =
            "setByPlayer(Lnet/minecraft/world/item/ItemStack;)V")
    private void dtcSurvival$multiDragOne(
            ItemStack newStack, Operation<Void> delegate) {
        FoodKnowledgeFurnaceMultiDragRuntime.slotOne(
                (Slot) (Object) this, newStack, () -> delegate.call(newStack));
    }

    @WrapMethod(method =
            "setByPlayer(Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/item/ItemStack;)V")
    private void dtcSurvival$multiDragPair(
            ItemStack newStack, ItemStack oldStack,
            Operation<Void> delegate) {
        FoodKnowledgeFurnaceMultiDragRuntime.slotPair(
                (Slot) (Object) this, newStack, oldStack,
                () -> delegate.call(newStack, oldStack));
    }

    /**
     * Code that calls set directly skips the setByPlayer layers, so only slotSet and
     * containerFromSet see that write.
     */
    @WrapMethod(method =
            "set(Lnet/minecraft/world/item/ItemStack;)V")
    private void dtcSurvival$multiDragSet(
            ItemStack stack, Operation<Void> delegate) {
        FoodKnowledgeFurnaceMultiDragRuntime.slotSet(
                (Slot) (Object) this, stack, () -> delegate.call(stack));
    }

    /**
     * require = 1 makes the mixin fail to apply if setByPlayer(ItemStack) no longer calls the pair
     * overload. Both stacks from the call site reach the runtime unchanged.
     */
    @WrapOperation(method =
            "setByPlayer(Lnet/minecraft/world/item/ItemStack;)V",
            at = @At(value = "INVOKE", target =
                    "Lnet/minecraft/world/inventory/Slot;"
                            + "setByPlayer(Lnet/minecraft/world/item/ItemStack;"
                            + "Lnet/minecraft/world/item/ItemStack;)V"),
            require = 1)
    private void dtcSurvival$multiDragPairDelegate(
            Slot slot, ItemStack newStack, ItemStack oldStack,
            Operation<Void> delegate) {
        FoodKnowledgeFurnaceMultiDragRuntime.pairFromOne(
                slot, newStack, oldStack,
                () -> delegate.call(slot, newStack, oldStack));
    }

    /**
     * Sits between slotPair and slotSet. Only the new stack is forwarded, because set takes no old
     * stack.
     */
    @WrapOperation(method =
            "setByPlayer(Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/item/ItemStack;)V",
            at = @At(value = "INVOKE", target =
                    "Lnet/minecraft/world/inventory/Slot;"
                            + "set(Lnet/minecraft/world/item/ItemStack;)V"),
            require = 1)
    private void dtcSurvival$multiDragSetDelegate(
            Slot slot, ItemStack newStack,
            Operation<Void> delegate) {
        FoodKnowledgeFurnaceMultiDragRuntime.setFromPair(
                slot, newStack, () -> delegate.call(slot, newStack));
    }

    /**
     * The slot index comes from the call site unchanged. When the container is a furnace block
     * entity, the callback's setItem continues into that block entity's beTwo chain, so a furnace
     * slot write meets both sets of hooks.
     */
    @WrapOperation(method =
            "set(Lnet/minecraft/world/item/ItemStack;)V",
            at = @At(value = "INVOKE", target =
                    "Lnet/minecraft/world/Container;setItem(ILnet/minecraft/world/item/ItemStack;)V"),
            require = 1)
    private void dtcSurvival$multiDragContainerDelegate(
            Container container, int slot, ItemStack stack,
            Operation<Void> delegate) {
        FoodKnowledgeFurnaceMultiDragRuntime.containerFromSet(
                container, slot, stack, () -> delegate.call(container, slot, stack));
    }
}
