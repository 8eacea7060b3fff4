/*
 * Puts the meal-ingredient loot service around one pool roll: the whole roll, the collecting of
 * each entry with its weight, and the single weighted random draw. Roll wraps the rest, so the
 * collect and draw hooks run inside whatever state it sets up for that context.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.ingredientloot.MealIngredientLootService;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;

import org.apache.commons.lang3.mutable.MutableInt;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes vanilla {@code LootPool.addRandomItem}, its entry collection and its
 * {@code RandomSource.nextInt} draw through meal-ingredient loot.
 */
@Mixin(LootPool.class)
abstract class MealIngredientLootPoolMixin {
    /**
     * The consumer is captured in the callback, so the service can run the vanilla roll without
     * seeing where the items go.
     */
    @WrapMethod(method = "addRandomItem(Ljava/util/function/Consumer;Lnet/minecraft/world/level/storage/loot/LootContext;)V")
    private void dtc$mealIngredientRoll(Consumer<ItemStack> consumer, LootContext context,
            Operation<Void> original) {
        MealIngredientLootService.roll(context, () -> original.call(consumer, context));
    }

    /**
     * Targets the per-entry collector used by addRandomItem. That target is static, so this
     * handler is static too.
     */
    @WrapMethod(method = "lambda$addRandomItem$0(Lnet/minecraft/world/level/storage/loot/LootContext;Ljava/util/List;Lorg/apache/commons/lang3/mutable/MutableInt;Lnet/minecraft/world/level/storage/loot/entries/LootPoolEntry;)V")
    private static void dtc$mealIngredientCollect(LootContext context, List<LootPoolEntry> collected,
            MutableInt totalWeight, LootPoolEntry entry, Operation<Void> original) {
        // Vanilla then collects whatever cache returns in place of the original entry and adds its
        // weight to the running total.
        original.call(context, collected, totalWeight,
                MealIngredientLootService.cache(entry, context));
    }

    @WrapOperation(
            method = "addRandomItem(Ljava/util/function/Consumer;Lnet/minecraft/world/level/storage/loot/LootContext;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/util/RandomSource;nextInt(I)I"),
            require = 1, allow = 1)
    private int dtc$mealIngredientDraw(RandomSource random, int totalWeight,
            Operation<Integer> original) {
        // The service may call nextInt with a different bound. For a total weight of 10, vanilla
        // alone would draw from 0 to 9.
        return MealIngredientLootService.draw(totalWeight, bound -> original.call(random, bound));
    }
}
