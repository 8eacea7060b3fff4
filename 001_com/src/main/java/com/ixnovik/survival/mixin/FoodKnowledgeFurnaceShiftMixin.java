/*
 * Wraps the furnace menu's quickMoveStack so every shift-click goes through
 * FoodKnowledgeFurnaceShiftRuntime.quickMove, and its calls to moveItemStackTo through transfer,
 * which decides whether the stack may move into the furnace.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeFurnaceShiftRuntime;
import com.ixnovik.survival.cooking.FurnaceRecipeTypes;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Routes shift-clicks in furnace menus through the food knowledge runtime. */
@Mixin(AbstractFurnaceMenu.class)
abstract class FoodKnowledgeFurnaceShiftMixin {
    /**
     * The furnace menu's backing container, shadowed only to hand it to quickMove along with the
     * menu.
     */
    @Shadow @Final private Container container;
    /**
     * The menu's level, also passed straight to quickMove.
     */
    @Shadow @Final protected Level level;

    /**
     * The descriptor pins quickMoveStack(Player, int); wrapping the whole method gives the runtime
     * the clicked index before any move happens.
     */
    @WrapMethod(method = "quickMoveStack(Lnet/minecraft/world/entity/player/Player;I)"
            + "Lnet/minecraft/world/item/ItemStack;")
    private ItemStack dtc$knowledgeQuickMove(Player player, int index, Operation<ItemStack> vanilla) {
        // Casting through Object is needed because the compiler sees the mixin class as unrelated
        // to AbstractFurnaceMenu.
        AbstractFurnaceMenu menu = (AbstractFurnaceMenu) (Object) this;
        // The recipe type is worked out from the menu on every shift-click; the lambda runs
        // vanilla quickMoveStack with the same player and index.
        return FoodKnowledgeFurnaceShiftRuntime.quickMove(menu, container, level,
                FurnaceRecipeTypes.fromMenu(menu), player, index, () -> vanilla.call(player, index));
    }

    /**
     * Has no ordinal, so each moveItemStackTo call within quickMoveStack goes through transfer.
     */
    @WrapOperation(method = "quickMoveStack(Lnet/minecraft/world/entity/player/Player;I)"
            + "Lnet/minecraft/world/item/ItemStack;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/AbstractFurnaceMenu;"
                    + "moveItemStackTo(Lnet/minecraft/world/item/ItemStack;IIZ)Z"))
    private boolean dtc$knowledgeTransfer(AbstractFurnaceMenu menu, ItemStack stack, int start, int end,
            boolean reversed, Operation<Boolean> vanilla) {
        // transfer receives the slot range and direction exactly as vanilla chose them; the lambda
        // runs the original move with them unchanged.
        return FoodKnowledgeFurnaceShiftRuntime.transfer(menu, stack, start, end, reversed,
                () -> vanilla.call(menu, stack, start, end, reversed));
    }
}
