/*
 * Puts FoodKnowledgeFurnaceMultiDragRuntime in control of every furnace slot write. Both setItem
 * overloads are wrapped whole, and the two-argument overload's call to the three-argument one is
 * wrapped separately. A hook also fires just before the item list changes. A two-argument write
 * therefore reaches beTwo, threeFromTwo, beThree and beforeWrite in that order, and each layer
 * continues only if the runtime runs its callback.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeFurnaceMultiDragRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes the furnace's {@code setItem} overloads through
 * {@link FoodKnowledgeFurnaceMultiDragRuntime}, which may veto the write.
 */
@Mixin(AbstractFurnaceBlockEntity.class)
public abstract class FoodKnowledgeFurnaceMultiDragCommitMixin {
    /**
     * The callback runs vanilla's two-argument body, whose call to the three-argument overload is
     * caught by threeFromTwo.
     */
    @WrapMethod(method =
            "setItem(ILnet/minecraft/world/item/ItemStack;)V")
    private void dtcSurvival$multiDragBeTwo(
            int slot, ItemStack stack, Operation<Void> delegate) {
        FoodKnowledgeFurnaceMultiDragRuntime.beTwo(
                (AbstractFurnaceBlockEntity) (Object) this, slot, stack,
                () -> delegate.call(slot, stack));
    }

    /**
     * Callers of the three-argument overload land here directly, so beTwo and threeFromTwo are
     * skipped and only this wrapper and beforeWrite run.
     */
    @WrapMethod(method =
            "setItem(ILnet/minecraft/world/item/ItemStack;Z)V")
    private void dtcSurvival$multiDragBeThree(
            int slot, ItemStack stack, boolean manualExtraction,
            Operation<Void> delegate) {
        FoodKnowledgeFurnaceMultiDragRuntime.beThree(
                (AbstractFurnaceBlockEntity) (Object) this, slot, stack,
                manualExtraction, () -> delegate.call(slot, stack, manualExtraction));
    }

    /**
     * require = 1 makes the mixin fail to apply if the two-argument overload stops calling the
     * three-argument one. allow is unset, so several such calls would all be wrapped.
     */
    @WrapOperation(method =
            "setItem(ILnet/minecraft/world/item/ItemStack;)V",
            at = @At(value = "INVOKE", target =
                    "Lnet/minecraft/world/level/block/entity/AbstractFurnaceBlockEntity;"
                            + "setItem(ILnet/minecraft/world/item/ItemStack;Z)V"),
            require = 1)
    private void dtcSurvival$multiDragBeDelegate(
            AbstractFurnaceBlockEntity furnace,
            int slot, ItemStack stack, boolean manualExtraction,
            Operation<Void> delegate) {
        FoodKnowledgeFurnaceMultiDragRuntime.threeFromTwo(
                furnace, slot, stack, manualExtraction,
                () -> delegate.call(furnace, slot, stack, manualExtraction));
    }

    /** Cancels the write just before the item list is modified when the runtime rejects it. */
    @Inject(method =
            "setItem(ILnet/minecraft/world/item/ItemStack;Z)V",
            at = @At(value = "INVOKE", target =
                    "Lnet/minecraft/core/NonNullList;"
                            + "set(ILjava/lang/Object;)Ljava/lang/Object;"),
            cancellable = true, require = 1)
    private void dtcSurvival$multiDragFirstWrite(
            int slot, ItemStack stack, boolean manualExtraction,
            CallbackInfo callback) {
        // A false result cancels the three-argument setItem at this point. The list entry is not
        // replaced and nothing after the set call in that method runs, though code before it
        // already has.
        if (!FoodKnowledgeFurnaceMultiDragRuntime.beforeWrite(
                (AbstractFurnaceBlockEntity) (Object) this, slot, stack,
                manualExtraction)) {
            callback.cancel();
        }
    }
}
