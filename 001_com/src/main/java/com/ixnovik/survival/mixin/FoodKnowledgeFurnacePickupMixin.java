/*
 * Routes a menu click through FoodKnowledgeFurnacePickupRuntime.clicked, the click's placing of the
 * carried stack into a slot (Slot.safeInsert with the carried count) through insert, and its
 * exchange of the carried stack with a slot's other item through beforeExchange, which may refuse it.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeFurnacePickupRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gates placing a carried stack into a furnace's input by the food knowledge runtime. */
@Mixin(AbstractContainerMenu.class)
abstract class FoodKnowledgeFurnacePickupMixin {
    @WrapMethod(method = "clicked(IILnet/minecraft/world/inventory/ContainerInput;"
            + "Lnet/minecraft/world/entity/player/Player;)V")
    private void dtc$knowledgePickupClick(int slotId, int button, ContainerInput input, Player player,
            Operation<Void> vanilla) {
        FoodKnowledgeFurnacePickupRuntime.clicked((AbstractContainerMenu) (Object) this, slotId, button, input,
                player, () -> vanilla.call(slotId, button, input, player));
    }

    @WrapOperation(method = "doClick", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/world/inventory/Slot;safeInsert(Lnet/minecraft/world/item/ItemStack;I)"
                    + "Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack dtc$knowledgePickupInsert(Slot slot, ItemStack stack, int increment,
            Operation<ItemStack> vanilla) {
        return FoodKnowledgeFurnacePickupRuntime.insert((AbstractContainerMenu) (Object) this, slot, stack,
                increment, () -> vanilla.call(slot, stack, increment));
    }

    /** Before the carried stack and the slot's other item change places (the fourth setCarried). */
    @Inject(method = "doClick", at = @At(value = "INVOKE", ordinal = 3, target =
            "Lnet/minecraft/world/inventory/AbstractContainerMenu;setCarried(Lnet/minecraft/world/item/ItemStack;)V"),
            cancellable = true)
    private void dtc$knowledgePickupExchange(int slotId, int button, ContainerInput input, Player player,
            CallbackInfo callback, @Local(name = "slot") Slot slot, @Local(name = "slotItem") ItemStack slotItem,
            @Local(name = "carried") ItemStack carried) {
        if (!FoodKnowledgeFurnacePickupRuntime.beforeExchange((AbstractContainerMenu) (Object) this, slot,
                slotItem, carried)) callback.cancel();
    }
}
