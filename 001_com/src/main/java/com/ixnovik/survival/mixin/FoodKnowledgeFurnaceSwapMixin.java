/*
 * Routes a menu click's body (doClick) through FoodKnowledgeFurnaceSwapRuntime.click, asks initial
 * when a swap offers the hotbar or offhand stack to the slot, and beforeDebit just before that
 * stack is taken (split into the slot or cleared from the inventory); a refusal ends the swap
 * with nothing moved.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeFurnaceSwapRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gates swapping a hotbar or offhand stack into a furnace's input by the food knowledge runtime. */
@Mixin(AbstractContainerMenu.class)
abstract class FoodKnowledgeFurnaceSwapMixin {
    @WrapMethod(method = "doClick")
    private void dtc$knowledgeSwapClick(int slotId, int button, ContainerInput input, Player player,
            Operation<Void> vanilla) {
        FoodKnowledgeFurnaceSwapRuntime.click((AbstractContainerMenu) (Object) this, slotId, button, input,
                player, () -> vanilla.call(slotId, button, input, player));
    }

    /** Where the swap asks whether the slot takes the source stack (doClick's second mayPlace). */
    @Inject(method = "doClick", at = @At(value = "INVOKE", ordinal = 1, target =
            "Lnet/minecraft/world/inventory/Slot;mayPlace(Lnet/minecraft/world/item/ItemStack;)Z"),
            cancellable = true)
    private void dtc$knowledgeSwapInitial(int slotId, int button, ContainerInput input, Player player,
            CallbackInfo callback, @Local(name = "inventory") Inventory inventory,
            @Local(name = "source") ItemStack source, @Local(name = "slot") Slot slot) {
        if (!FoodKnowledgeFurnaceSwapRuntime.initial((AbstractContainerMenu) (Object) this, slotId, button, input,
                player, inventory, source, slot)) callback.cancel();
    }

    @Inject(method = "doClick", at = {
            @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;split(I)Lnet/minecraft/world/item/ItemStack;"),
            @At(value = "INVOKE", ordinal = 0, target =
                    "Lnet/minecraft/world/entity/player/Inventory;setItem(ILnet/minecraft/world/item/ItemStack;)V")},
            cancellable = true)
    private void dtc$knowledgeSwapDebit(int slotId, int button, ContainerInput input, Player player,
            CallbackInfo callback, @Local(name = "inventory") Inventory inventory,
            @Local(name = "source") ItemStack source, @Local(name = "slot") Slot slot,
            @Local(name = "current") ItemStack current, @Local(name = "maxSize") int maxSize) {
        if (!FoodKnowledgeFurnaceSwapRuntime.beforeDebit((AbstractContainerMenu) (Object) this, slotId, button,
                input, player, inventory, source, slot, current, maxSize)) callback.cancel();
    }
}
