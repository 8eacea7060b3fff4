/*
 * Keeps the crafter (the automated crafting block) from crafting what KnowledgeCraftingGuard
 * denies automation: a book recipe or a knowledge-gated recipe leaves it without a result.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.knowledge.KnowledgeCraftingGuard;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.CrafterBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Holds no state; it only filters the recipe the crafter block looks up.
 */
@Mixin(CrafterBlock.class)
abstract class KnowledgeCrafterGuardMixin {
    /**
     * Injected at RETURN, so vanilla's lookup has already run and its result can be read and
     * replaced; the handler is static because the target method is static.
     */
    @Inject(method = "getPotentialResults(Lnet/minecraft/server/level/ServerLevel;"
            + "Lnet/minecraft/world/item/crafting/CraftingInput;)Ljava/util/Optional;",
            at = @At("RETURN"), cancellable = true)
    private static void dtc$knowledgeAutomation(ServerLevel level, CraftingInput input,
            CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> callback) {
        // This is the Optional that vanilla getPotentialResults was about to return.
        Optional<RecipeHolder<CraftingRecipe>> recipe = callback.getReturnValue();
        // An empty result passes through untouched; only a present recipe is evaluated.
        if (recipe.isPresent() && !KnowledgeCraftingGuard.evaluateAutomation(recipe.get()).allowed()) {
            // Returning empty makes the crafter behave as if no recipe matched.
            callback.setReturnValue(Optional.empty());
        }
    }
}
