/*
 * Wraps Slot.safeInsert(ItemStack) twice: around the whole method, and around its inner call to
 * the counted overload. Each wrapper hands FoodKnowledgeBundleRuntime the slot, the arguments and
 * a callback that resumes vanilla. The runtime therefore decides whether the original code runs
 * and which stack is returned. Both wrappers pass the same lookup object created in this mixin.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeBundleRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.lang.invoke.MethodHandles;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes {@link Slot#safeInsert(ItemStack)} and its inner call to the counted
 * overload through {@link FoodKnowledgeBundleRuntime}, which decides whether to
 * continue into vanilla.
 */
@Mixin(Slot.class)
abstract class FoodKnowledgeBundleSlotIngressMixin {
    /** Lookup in this mixin's context, passed to the runtime with each call. */
    @Unique
    private static final MethodHandles.Lookup dtc$knowledgeBundleSlotOrigin =
            MethodHandles.lookup();

    /**
     * Outer layer. Running the callback executes the rest of safeInsert, which reaches the inner
     * wrapper below. A runtime that continues therefore sees unary first and then unaryDispatch
     * for the same stack.
     */
    @WrapMethod(method =
            "safeInsert(Lnet/minecraft/world/item/ItemStack;)"
                    + "Lnet/minecraft/world/item/ItemStack;")
    private ItemStack dtc$knowledgeBundleUnary(
            ItemStack stack, Operation<ItemStack> unary) {
        return FoodKnowledgeBundleRuntime.unary(dtc$knowledgeBundleSlotOrigin,
                (Slot) (Object) this, stack, () -> unary.call(stack));
    }

    /**
     * require and allow of 1 make the mixin fail to apply unless safeInsert contains exactly one
     * call to safeInsert(ItemStack, int). The count and target slot from that call site go to the
     * runtime unchanged.
     */
    @WrapOperation(method =
            "safeInsert(Lnet/minecraft/world/item/ItemStack;)"
                    + "Lnet/minecraft/world/item/ItemStack;",
            at = @At(value = "INVOKE", target =
                    "Lnet/minecraft/world/inventory/Slot;safeInsert("
                            + "Lnet/minecraft/world/item/ItemStack;I)"
                            + "Lnet/minecraft/world/item/ItemStack;"),
            require = 1, allow = 1)
    private ItemStack dtc$knowledgeBundleUnaryDispatch(
            Slot slot, ItemStack stack, int count,
            Operation<ItemStack> dispatch) {
        return FoodKnowledgeBundleRuntime.unaryDispatch(dtc$knowledgeBundleSlotOrigin,
                slot, stack, count, () -> dispatch.call(slot, stack, count));
    }
}
