/*
 * Mixin accessor exposing two private fields of AbstractFurnaceBlockEntity: its cached recipe
 * lookup for single-item inputs and the cooking recipe type. Both are only read here; no setter is
 * generated.
 */
package com.ixnovik.survival.mixin;

import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the furnace's cached recipe check and recipe type.
 */
@Mixin(AbstractFurnaceBlockEntity.class)
public interface FoodKnowledgeFurnaceCacheAccessor {
    @Accessor("quickCheck")
    RecipeManager.CachedCheck<SingleRecipeInput, ? extends AbstractCookingRecipe>
        dtcSurvival$knowledgeQuickCheck();

    @Accessor("recipeType")
    RecipeType<? extends AbstractCookingRecipe>
        dtcSurvival$knowledgeRecipeType();
}
