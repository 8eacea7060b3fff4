/*
 * Holds a fixed table from recipe id to quality rule, built once when the class loads. Each rule
 * names the knowledge series, the expected result item, the recipe class and six ascending point
 * thresholds; quality is how many thresholds the points reach, from 0 to 6. Shaped rules are keyed
 * by the result item id itself, while shapeless makeshift recipes are keyed by their own ids and
 * share the melee series and the starter thresholds.
 */
package com.ixnovik.survival.knowledge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/** Quality thresholds for knowledge-gated crafting recipes. */
final class KnowledgeCraftingQualityRules {
    private static final String CRAFTING = "knowledge.station.b7_survival.crafting";
    /**
     * A first threshold of 0 means any valid point count gives at least quality 1, for example 0
     * points gives quality 1.
     */
    private static final List<Integer> STARTER = List.of(0, 2, 4, 6, 8, 10);
    private static final List<Integer> IRON_MELEE = List.of(11, 15, 20, 25, 30, 35);
    private static final List<Integer> WOODEN_BOW = List.of(11, 12, 14, 16, 18, 20);
    private static final List<Integer> IRON_CROSSBOW = List.of(21, 23, 26, 29, 32, 35);
    /**
     * Declared after the lists because static fields initialize in textual order; declared
     * earlier, createRules would see null lists.
     */
    private static final Map<String, Rule> RULES = createRules();

    private KnowledgeCraftingQualityRules() {}

    private static Map<String, Rule> createRules() {
        Map<String, Rule> rules = new HashMap<>();
        shaped(rules, KnowledgeSeries.WERKBANK, List.of(1, 2, 4, 6, 8, 10),
                "minecraft:stone_pickaxe");
        shaped(rules, KnowledgeSeries.WERKBANK, List.of(4, 5, 6, 8, 10, 12),
                "minecraft:copper_pickaxe");
        shaped(rules, KnowledgeSeries.WERKBANK, List.of(11, 13, 16, 19, 22, 25),
                "minecraft:iron_pickaxe");
        shaped(rules, KnowledgeSeries.NAHKAMPF_PRAXIS, STARTER, "b7_core:hand_wraps",
                "b7_gear:bone_knife", "b7_gear:plank_club", "b7_gear:primitive_spear",
                "b7_gear:bottle_spear", "b7_gear:stone_sledgehammer", "b7_gear:stone_axe");
        shaped(rules, KnowledgeSeries.NAHKAMPF_PRAXIS, IRON_MELEE,
                "b7_core:iron_knuckles", "b7_gear:iron_spear");
        shaped(rules, KnowledgeSeries.NAHKAMPF_PRAXIS, List.of(36, 43, 51, 59, 67, 75),
                "b7_core:stellium_spear");
        shaped(rules, KnowledgeSeries.NAHKAMPF_PRAXIS, List.of(75, 80, 85, 90, 95, 100),
                "b7_core:netherite_knuckles");
        shapeless(rules, "b7_gear:glass_shiv", "b7_gear:glass_shiv",
                "b7_behelf:scherbenmesser", "b7_behelf:scherbenmesser_lappen");
        shapeless(rules, "b7_gear:nail_plank", "b7_gear:nail_plank",
                "b7_behelf:nagelbrett_knueppel");
        shapeless(rules, "b7_gear:bottle_spear", "b7_behelf:flaschenspeer_rohr",
                "b7_behelf:flaschenspeer_stange", "b7_behelf:scherbenspeer_rohr",
                "b7_behelf:scherbenspeer_stange");
        shapeless(rules, "b7_gear:knife_spear", "b7_behelf:messerspeer_rohr",
                "b7_behelf:messerspeer_stange", "b7_behelf:messerspeer2_rohr",
                "b7_behelf:messerspeer2_stange");
        shaped(rules, KnowledgeSeries.SEHNENWERK, STARTER, "b7_gear:primitive_bow");
        shaped(rules, KnowledgeSeries.SEHNENWERK, WOODEN_BOW,
                "minecraft:bow", "b7_gear:wooden_bow");
        shaped(rules, KnowledgeSeries.SEHNENWERK, IRON_CROSSBOW,
                "minecraft:crossbow", "b7_gear:iron_crossbow");
        shaped(rules, KnowledgeSeries.SEHNENWERK, List.of(36, 39, 43, 47, 51, 55),
                "b7_gear:compound_bow");
        shaped(rules, KnowledgeSeries.SEHNENWERK, List.of(56, 59, 63, 67, 71, 75),
                "b7_gear:compound_crossbow");
        // The returned map is unmodifiable.
        return Map.copyOf(rules);
    }

    private static void shaped(Map<String, Rule> rules, KnowledgeSeries series,
                               List<Integer> thresholds, String... resultItems) {
        // put replaces an earlier rule for the same key, so the last registration of a key wins.
        for (String result : resultItems) rules.put(result,
                new Rule(series, result, ShapedRecipe.class, thresholds));
    }

    private static void shapeless(Map<String, Rule> rules, String result, String... recipes) {
        for (String recipe : recipes) rules.put(recipe,
                new Rule(KnowledgeSeries.NAHKAMPF_PRAXIS, result,
                        ShapelessRecipe.class, STARTER));
    }

    static Optional<Rule> rule(String recipeId) {
        return Optional.ofNullable(RULES.get(recipeId));
    }

    record Rule(KnowledgeSeries series, String resultItem,
                Class<? extends CraftingRecipe> recipeType,
                List<Integer> thresholds) {
        Rule {
            // The list is copied, so a caller's list cannot change the rule afterwards.
            thresholds = List.copyOf(thresholds);
            if (thresholds.size() != 6) throw new IllegalArgumentException("six quality thresholds required");
            // Starting at -1 allows a first threshold of 0 while requiring each later one to be
            // strictly greater.
            int previous = -1;
            for (int threshold : thresholds) {
                if (threshold <= previous || threshold > 100) throw new IllegalArgumentException(
                        "quality thresholds must ascend within knowledge bounds");
                previous = threshold;
            }
        }

        int quality(int points) {
            // Points outside 0 to 100 are rejected rather than clamped.
            if (points < 0 || points > 100) throw new IllegalArgumentException("knowledge points out of bounds");
            int reached = 0;
            for (int threshold : thresholds) {
                // Stops at the first unmet threshold; with IRON_MELEE and 22 points, 11, 15 and 20
                // are reached and 25 is not, giving quality 3.
                if (points >= threshold) reached++; else break;
            }
            return reached;
        }

        boolean matches(String recipeId, KnowledgeRecipeGate gate) {
            // Ties the gate to the rule: same recipe id and series, result and model both equal to
            // the rule's item, the crafting station key, and required points equal to the first
            // threshold, so unlocking coincides with quality 1.
            return gate.recipeId().toString().equals(recipeId)
                    && gate.series() == series
                    && gate.resultItemId().toString().equals(resultItem)
                    && gate.modelId().toString().equals(resultItem)
                    && gate.stationTranslationKey().equals(CRAFTING)
                    && gate.requiredPoints() == thresholds.getFirst();
        }
    }
}
