/*
 * Routes the bundle's own handling of being stacked on a slot (bundleBody) and its insert of the
 * stack it takes out into that slot (bundleInsert) through FoodKnowledgeBundleRuntime, with a
 * lookup created in this mixin and so in the bundle class.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeBundleRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.lang.invoke.MethodHandles;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Gates what a bundle puts into a furnace's input by the food knowledge runtime. */
@Mixin(BundleItem.class)
abstract class FoodKnowledgeBundleItemMixin {
    @Unique
    private static final MethodHandles.Lookup dtc$knowledgeBundleItemOrigin = MethodHandles.lookup();

    @WrapMethod(method = "overrideStackedOnOther")
    private boolean dtc$knowledgeBundleBody(ItemStack carried, Slot slot, ClickAction action, Player player,
            Operation<Boolean> vanilla) {
        return FoodKnowledgeBundleRuntime.bundleBody(dtc$knowledgeBundleItemOrigin, (BundleItem) (Object) this,
                carried, slot, action, player, () -> vanilla.call(carried, slot, action, player));
    }

    @WrapOperation(method = "overrideStackedOnOther", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/world/inventory/Slot;safeInsert(Lnet/minecraft/world/item/ItemStack;)"
                    + "Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack dtc$knowledgeBundleInsert(Slot slot, ItemStack food, Operation<ItemStack> vanilla,
            ItemStack carried, Slot clicked, ClickAction action, Player player,
            @Local(name = "contents") BundleContents contents, @Local(name = "mutable") BundleContents.Mutable mutable) {
        return FoodKnowledgeBundleRuntime.bundleInsert(dtc$knowledgeBundleItemOrigin, (BundleItem) (Object) this,
                carried, slot, food, contents, mutable, player, () -> vanilla.call(slot, food));
    }
}
