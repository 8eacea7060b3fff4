/*
 * Puts the meal-ingredient loot service around a whole loot table roll, and hands it each item
 * entry a pool expands, so entry can weigh the item for the player the table is rolled for. The
 * pool roll, collection and draw inside that frame are MealIngredientLootPoolMixin's.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.ingredientloot.MealIngredientLootService;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LootTable.class)
abstract class MealIngredientLootTableMixin {
    /** The service runs the table with the emitter it is handed, so it sees where each item goes. */
    @WrapMethod(method = "getRandomItemsRaw(Lnet/minecraft/world/level/storage/loot/LootContext;Ljava/util/function/Consumer;)V")
    private void dtc$mealIngredientTable(LootContext context, Consumer<ItemStack> output, Operation<Void> original) {
        MealIngredientLootService.table((LootTable) (Object) this, context, output,
                emitter -> original.call(context, emitter));
    }
}
