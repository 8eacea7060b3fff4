/*
 * Routes the carried stack's overrideStackedOnOther, its read of its own item (stackItem) and its
 * call to that item's overrideStackedOnOther (itemDispatch), through FoodKnowledgeBundleRuntime,
 * with a lookup created in this mixin and so in the stack class.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeBundleRuntime;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.lang.invoke.MethodHandles;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Hands a carried bundle's click on a slot from the stack to its item through the food knowledge runtime. */
@Mixin(ItemStack.class)
abstract class FoodKnowledgeBundleStackMixin {
    @Unique
    private static final MethodHandles.Lookup dtc$knowledgeBundleStackOrigin = MethodHandles.lookup();

    @WrapOperation(method = "overrideStackedOnOther", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/world/item/ItemStack;getItem()Lnet/minecraft/world/item/Item;"))
    private Item dtc$knowledgeBundleStackItem(ItemStack stack, Operation<Item> vanilla, Slot slot,
            ClickAction action, Player player) {
        return FoodKnowledgeBundleRuntime.stackItem(dtc$knowledgeBundleStackOrigin, stack, slot, action, player,
                () -> vanilla.call(stack));
    }

    @WrapOperation(method = "overrideStackedOnOther", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/world/item/Item;overrideStackedOnOther(Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/inventory/Slot;Lnet/minecraft/world/inventory/ClickAction;"
                    + "Lnet/minecraft/world/entity/player/Player;)Z"))
    private boolean dtc$knowledgeBundleItemDispatch(Item item, ItemStack carried, Slot slot, ClickAction action,
            Player player, Operation<Boolean> vanilla) {
        return FoodKnowledgeBundleRuntime.itemDispatch(dtc$knowledgeBundleStackOrigin, item, carried, slot, action,
                player, () -> vanilla.call(item, carried, slot, action, player));
    }
}
