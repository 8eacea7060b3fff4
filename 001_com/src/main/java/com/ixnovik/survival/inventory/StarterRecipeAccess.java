/*
 * On each player login, awards a fixed list of starter crafting recipes through the server's
 * recipe manager. Recipes covered by a knowledge gate, recipes missing from the manager, and
 * recipes that are not crafting recipes are skipped without error.
 */
package com.ixnovik.survival.inventory;

import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

/** Grants the starter crafting recipes on login unless a knowledge gate covers them. */
@EventBusSubscriber(modid = "b7_survival")
public final class StarterRecipeAccess {
    /**
     * Recipe ids in the b7_core namespace; each is looked up separately, so one missing entry does
     * not affect the others.
     */
    private static final List<Identifier> RECIPES = List.of(
            Identifier.fromNamespaceAndPath("b7_core", "cobblestone_from_loose_stones"),
            Identifier.fromNamespaceAndPath("b7_core", "construction_frame"),
            Identifier.fromNamespaceAndPath("b7_core", "repair_hammer"),
            Identifier.fromNamespaceAndPath("b7_core", "construction_concrete_mix")
    );

    private StarterRecipeAccess() {
    }

    @SubscribeEvent
    public static void loggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players carry a recipe book on the server, so any other entity is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        final RecipeManager recipes = player.level().getServer().getRecipeManager();
        final var resolved = new ArrayList<RecipeHolder<?>>();
        for (final Identifier recipeId : RECIPES) {
            // A gated recipe is left to the knowledge system and is never granted here.
            if (KnowledgeRecipeGateManager.gate(recipeId).isEmpty()) {
                recipes.byKey(ResourceKey.create(Registries.RECIPE, recipeId))
                        .filter(recipe -> recipe.value() instanceof CraftingRecipe)
                        .ifPresent(resolved::add);
            }
        }
        // Called on every login with whatever resolved, which may be an empty list.
        player.awardRecipes(resolved);
    }
}
