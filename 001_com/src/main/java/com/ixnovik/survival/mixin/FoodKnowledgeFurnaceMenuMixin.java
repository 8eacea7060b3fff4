/*
 * Wraps the furnace menu's handlePlacement so every recipe-book placement goes through
 * FoodKnowledgeFurnaceRecipebookRuntime.place. The runtime receives the menu, its container and
 * level, the recipe type derived by FurnaceRecipeTypes.fromMenu, the requested recipe, the server
 * level and the inventory. It also gets a callback that runs vanilla placement with the original
 * arguments. Whatever the runtime returns becomes the menu's post-place action.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeFurnaceRecipebookRuntime;
import com.ixnovik.survival.cooking.FurnaceRecipeTypes;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Routes recipe-book placement in furnace menus through the food knowledge runtime. */
@Mixin(AbstractFurnaceMenu.class)
abstract class FoodKnowledgeFurnaceMenuMixin {
    /**
     * Shadowed final fields, read here to hand the furnace container and the menu's level to the
     * runtime.
     */
    @Shadow @Final private Container container;
    @Shadow @Final protected Level level;

    @WrapMethod(method =
            "handlePlacement(ZZLnet/minecraft/world/item/crafting/RecipeHolder;"
                    + "Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/entity/player/Inventory;)"
                    + "Lnet/minecraft/world/inventory/RecipeBookMenu$PostPlaceAction;")
    private RecipeBookMenu.PostPlaceAction dtc$admitRecipebookInput(
            boolean placeAll, boolean discreet,
            RecipeHolder<?> recipe, ServerLevel level, Inventory inventory,
            Operation<RecipeBookMenu.PostPlaceAction> vanilla) {
        // Two levels reach the runtime. this.level is the menu's shadowed field, and level is the
        // ServerLevel parameter that hides it, so the explicit this is needed to pick the field.
        return FoodKnowledgeFurnaceRecipebookRuntime.place(
                (AbstractFurnaceMenu) (Object) this, container, this.level,
                FurnaceRecipeTypes.fromMenu((AbstractFurnaceMenu) (Object) this),
                recipe, level, inventory, () -> vanilla.call(
                        placeAll, discreet, recipe, level, inventory));
    }
}
