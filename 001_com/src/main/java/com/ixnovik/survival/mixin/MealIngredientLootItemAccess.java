/*
 * Accessor that reads the item holder from a vanilla single-item loot entry.
 */
package com.ixnovik.survival.mixin;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.entries.LootItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the item of a vanilla {@link LootItem}. */
@Mixin(LootItem.class)
public interface MealIngredientLootItemAccess {
    /**
     * The name must match the private field in LootItem.
     */
    @Accessor("item")
    Holder<Item> dtc$mealIngredientItem();
}
