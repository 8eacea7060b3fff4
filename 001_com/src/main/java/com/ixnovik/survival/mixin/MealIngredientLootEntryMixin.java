/*
 * Hands each pick an item loot entry expands to MealIngredientLootService.entry with the entry's
 * item, which may weigh it for the meal preparation rank of the player the table is rolled for.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.ingredientloot.MealIngredientLootService;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Consumer;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LootPoolSingletonContainer.class)
abstract class MealIngredientLootEntryMixin {
    /** Only a LootItem names its item; every other entry's picks pass unchanged. */
    @WrapMethod(method = "expand(Lnet/minecraft/world/level/storage/loot/LootContext;Ljava/util/function/Consumer;)Z")
    private boolean dtc$mealIngredientEntry(LootContext context, Consumer<LootPoolEntry> output, Operation<Boolean> original) {
        if (!((Object) this instanceof LootItem item)) return original.call(context, output);
        return original.call(context, (Consumer<LootPoolEntry>) pick -> output.accept(MealIngredientLootService.entry(
                ((MealIngredientLootItemAccess) item).dtc$mealIngredientItem(), context, pick)));
    }
}
