/*
 * Routes a menu click's body (doClick) through FoodKnowledgeFurnaceMultiDragRuntime.click, which
 * opens a frame for the end of a multi-slot drag in a furnace or smoker menu, and each per-slot
 * write of that drag's distribution through setFromDrag, which may refuse the write to the input
 * and give its items back to the drag's remainder.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeFurnaceMultiDragRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Gates a drag of the carried stack over a furnace's input by the food knowledge runtime. */
@Mixin(AbstractContainerMenu.class)
abstract class FoodKnowledgeFurnaceMultiDragClickMixin {
    /** A drag's header and type ride in the button, so the button is what the runtime reads. */
    @WrapMethod(method = "doClick")
    private void dtc$knowledgeDragClick(int slotId, int button, ContainerInput input, Player player,
            Operation<Void> vanilla) {
        FoodKnowledgeFurnaceMultiDragRuntime.click((AbstractContainerMenu) (Object) this, button, input, player,
                () -> vanilla.call(slotId, button, input, player));
    }

    /** The drag's per-slot write (doClick's fifth setByPlayer, after the pickup's one and the swap's three). */
    @WrapOperation(method = "doClick", at = @At(value = "INVOKE", ordinal = 4, target =
            "Lnet/minecraft/world/inventory/Slot;setByPlayer(Lnet/minecraft/world/item/ItemStack;)V"))
    private void dtc$knowledgeDragSet(Slot slot, ItemStack stack, Operation<Void> vanilla,
            @Local(name = "source") ItemStack source, @Local(name = "originalCount") int originalCount,
            @Local(name = "maximum") int maximum, @Local(name = "evaluatedCount") int evaluatedCount,
            @Local(name = "remainder") LocalIntRef remainder) {
        FoodKnowledgeFurnaceMultiDragRuntime.setFromDrag((AbstractContainerMenu) (Object) this, slot, stack, source,
                originalCount, maximum, evaluatedCount, remainder, () -> vanilla.call(slot, stack));
    }
}
