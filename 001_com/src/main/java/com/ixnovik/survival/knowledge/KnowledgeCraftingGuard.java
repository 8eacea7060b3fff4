/*
 * Turns a player, or an automated caller, plus a recipe into a Decision record. Every path first
 * requires the gate catalog to be loaded, then applies the book access check, then looks up the
 * knowledge gate. Recipes without a gate are allowed outright, and gated ones are judged by the
 * player's points in the gate's series. Denials that come before the points check carry zero
 * points, tier T1 and no gate.
 */
package com.ixnovik.survival.knowledge;

import com.ixnovik.survival.specialbook.SpecialBookRecipeAccess;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Decides whether a recipe may be used, combining the special book access
 * check with the knowledge gate of the recipe.
 */
public final class KnowledgeCraftingGuard {

    private KnowledgeCraftingGuard() {}

    /** Evaluates the recipe by the id of its holder. */
    public static Decision evaluate(Player player, RecipeHolder<?> observedRecipe) {
        return evaluate(player, observedRecipe.id().identifier());
    }

    /**
     * Evaluates a recipe for automated crafting without a player. Book recipes
     * and knowledge-gated recipes are always denied.
     */
    public static Decision evaluateAutomation(RecipeHolder<?> observedRecipe) {
        Identifier recipeId = observedRecipe.id().identifier();
        if (!KnowledgeRecipeGateManager.catalogReady()) {
            return Decision.catalogUnavailable(recipeId);
        }
        // A non-null requirement means the recipe needs a book, and without a player nothing can
        // hold it.
        if (SpecialBookRecipeAccess.required(recipeId) != null) {
            return new Decision(false, recipeId, Optional.empty(), 0, KnowledgeTier.T1, true);
        }
        Optional<KnowledgeRecipeGate> gate = KnowledgeRecipeGateManager.gate(recipeId);
        if (gate.isEmpty()) {
            return Decision.unrestricted(recipeId);
        }
        // Without a player there are no knowledge points, so a gated recipe is denied.
        return new Decision(false, recipeId, gate, 0, KnowledgeTier.T1, true);
    }

    /**
     * Evaluates one recipe id. Both the book access check and the knowledge
     * gate must allow it.
     */
    public static Decision evaluate(Player player, Identifier recipeId) {
        if (!KnowledgeRecipeGateManager.catalogReady()) {
            // catalogReady false lets callers tell a missing catalog apart from a real denial.
            return Decision.catalogUnavailable(recipeId);
        }
        if (!SpecialBookRecipeAccess.allowed(player, recipeId)) {
            // The book check runs before the gate lookup, so a book denial has an empty gate and
            // missingPoints reports 0.
            return new Decision(false, recipeId, Optional.empty(), 0, KnowledgeTier.T1, true);
        }
        Optional<KnowledgeRecipeGate> gate = KnowledgeRecipeGateManager.gate(recipeId);
        if (gate.isEmpty()) {
            return Decision.unrestricted(recipeId);
        }
        KnowledgeRecipeGate recipeGate = gate.orElseThrow();
        return evaluate(KnowledgeService.data(player), recipeGate);
    }

    public static Decision evaluate(KnowledgeData data, KnowledgeRecipeGate gate) {
        // Only points in the gate's own series count; isUnlocked decides the result, while the
        // tier is derived separately and only describes the points.
        int points = data.points(gate.series());
        KnowledgeTier tier = KnowledgeTier.fromPoints(points);
        return new Decision(gate.isUnlocked(points), gate.recipeId(),
                Optional.of(gate), points, tier, true);
    }

    /**
     * @param allowed whether the recipe may be used.
     * @param gate the knowledge gate of the recipe, if it has one.
     * @param points the knowledge points used for this decision.
     * @param actualTier the tier reached with these points.
     * @param catalogReady whether the gate catalog was loaded.
     */
    public record Decision(boolean allowed, Identifier recipeId,
                           Optional<KnowledgeRecipeGate> gate, int points,
                           KnowledgeTier actualTier, boolean catalogReady) {

        /**
         * Zero points and tier T1 here are placeholders: no gate was consulted.
         */
        public static Decision unrestricted(Identifier recipeId) {
            return new Decision(true, recipeId, Optional.empty(), 0, KnowledgeTier.T1, true);
        }

        public static Decision catalogUnavailable(Identifier recipeId) {
            return new Decision(false, recipeId, Optional.empty(), 0, KnowledgeTier.T1, false);
        }

        public int missingPoints() {
            // Delegates to the gate; without one, such as after a book denial or a missing
            // catalog, it is 0.
            return gate.map(value -> value.missingPoints(points)).orElse(0);
        }
    }
}
