/*
 * Lets the food-knowledge furnace recipe-book runtime take over three steps of server-side recipe
 * placement: placing a whole recipe, clearing the input grid, and moving one ingredient into a
 * grid slot. Each wrapper passes the runtime the placer itself, its shadowed inventory and grid
 * fields, and a callback that runs the unchanged step, so the runtime decides whether and when
 * that step runs. A further injection inside the ingredient move can stop it just before the
 * inventory is debited. Every handler casts through Object because the mixin class is not a
 * subtype of the placer at compile time.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeFurnaceRecipebookRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.recipebook.ServerPlaceRecipe;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlaceRecipe.class)
abstract class FoodKnowledgeFurnacePlaceRecipeMixin {
    /**
     * The placer's own final fields, read here only to pass them to the runtime; their names must
     * match the target class or the mixin fails to apply.
     */
    @Shadow @Final private Inventory inventory;
    @Shadow @Final private int gridWidth;
    @Shadow @Final private int gridHeight;
    @Shadow @Final private List<Slot> inputGridSlots;
    @Shadow @Final private List<Slot> slotsToClear;

    /**
     * Replaces the whole recipe placement. The runtime returns the post-place action, and it
     * reaches the vanilla placement only through the supplier, with the same recipe and stack
     * contents.
     */
    @WrapMethod(method = "tryPlaceRecipe(Lnet/minecraft/world/item/crafting/RecipeHolder;Lnet/minecraft/world/entity/player/StackedItemContents;)Lnet/minecraft/world/inventory/RecipeBookMenu$PostPlaceAction;")
    private RecipeBookMenu.PostPlaceAction dtc$bindActualRecipebookPlacer(RecipeHolder<?> recipe,
                                                                          StackedItemContents stacks,
                                                                          Operation<RecipeBookMenu.PostPlaceAction> original) {
        return FoodKnowledgeFurnaceRecipebookRuntime.engine((ServerPlaceRecipe) (Object) this,
                inventory, gridWidth, gridHeight, inputGridSlots, slotsToClear, recipe,
                () -> original.call(recipe, stacks));
    }

    /**
     * This wrapper never calls the original itself, so the vanilla grid clear runs only if the
     * runtime invokes the callback.
     */
    @WrapMethod(method = "clearGrid()V")
    private void dtc$admitBeforeClearing(Operation<Void> original) {
        FoodKnowledgeFurnaceRecipebookRuntime.clear((ServerPlaceRecipe) (Object) this,
                () -> original.call());
    }

    @WrapMethod(method = "moveItemToGrid(Lnet/minecraft/world/inventory/Slot;Lnet/minecraft/core/Holder;I)I")
    private int dtc$bindNativeInputTransfer(Slot slot, Holder<Item> ingredient, int count,
                                            Operation<Integer> original) {
        return FoodKnowledgeFurnaceRecipebookRuntime.move((ServerPlaceRecipe) (Object) this, inventory,
                slot, ingredient, count, () -> original.call(slot, ingredient, count));
    }

    /**
     * Fires just before either of the two inventory removal calls in the move. With require and
     * allow both 2, the mixin fails to apply unless exactly two injection points are matched.
     */
    @Inject(method = "moveItemToGrid(Lnet/minecraft/world/inventory/Slot;Lnet/minecraft/core/Holder;I)I",
            at = {
                    @At(value = "INVOKE", shift = At.Shift.BEFORE,
                            target = "Lnet/minecraft/world/entity/player/Inventory;removeItem(II)Lnet/minecraft/world/item/ItemStack;"),
                    @At(value = "INVOKE", shift = At.Shift.BEFORE,
                            target = "Lnet/minecraft/world/entity/player/Inventory;removeItemNoUpdate(I)Lnet/minecraft/world/item/ItemStack;")
            },
            cancellable = true, require = 2, allow = 2)
    private void dtc$guardLastInventoryDebit(Slot gridSlot, Holder<Item> ingredient, int count,
                                             CallbackInfoReturnable<Integer> callback,
                                             @Local(index = 4) ItemStack sourceStack,
                                             @Local(index = 5) int matchingSlot,
                                             @Local(index = 6) ItemStack defectiveRemainder) {
        // The locals are captured by slot index, so they depend on the target's local layout. When
        // the runtime refuses the debit, the move returns -1 and the removal call never runs.
        if (!FoodKnowledgeFurnaceRecipebookRuntime.mayDebit((ServerPlaceRecipe) (Object) this,
                inventory, gridSlot, ingredient, count, sourceStack, matchingSlot,
                defectiveRemainder)) callback.setReturnValue(-1);
    }
}
