/*
 * Answers, from a gate and a point count alone, whether the gate has a quality rule and what
 * quality and next step those points give. Nothing is stored; every call reads the rule table.
 */
package com.ixnovik.survival.knowledge;

import java.util.Optional;

/** Pure, read-only projection of the server crafting-quality rule. */
public final class KnowledgeCraftingQualityView {
    private KnowledgeCraftingQualityView() {}

    public static boolean supports(KnowledgeRecipeGate gate) {
        return gate != null && KnowledgeCraftingQualityRules
                .rule(gate.recipeId().toString()).isPresent();
    }

    /** Projects the current quality and the next step for an allowed gated recipe. */
    public static Optional<Progress> project(KnowledgeRecipeGate gate, int points,
                                             boolean allowed) {
        // Out-of-range points return empty here rather than reaching Rule.quality, which would
        // throw.
        if (!allowed || gate == null || points < 0 || points > 100) return Optional.empty();
        var rule = KnowledgeCraftingQualityRules.rule(gate.recipeId().toString())
                .orElse(null);
        if (rule == null
                || !rule.matches(gate.recipeId().toString(), gate)) return Optional.empty();
        int quality = rule.quality(points);
        if (quality == 6) return Optional.of(new Progress(6, 0, 0, 0));
        // The current quality indexes the next threshold: IRON_MELEE with 22 points has quality 3,
        // the next threshold is get(3) = 25, and 3 points are missing.
        int next = rule.thresholds().get(quality);
        return Optional.of(new Progress(quality, quality + 1, next, next - points));
    }

    public record Progress(int quality, int nextQuality, int nextPoints,
                           int missingPoints) {
        public Progress {
            if (quality < 0 || quality > 6) throw new IllegalArgumentException("invalid crafting quality projection");
            // Maximum quality must carry all zeros; otherwise the next step must be quality + 1
            // with between 1 and nextPoints missing.
            if (quality == 6) {
                if (nextQuality != 0 || nextPoints != 0 || missingPoints != 0) {
                    throw new IllegalArgumentException("invalid crafting quality projection");
                }
            } else if (nextQuality != quality + 1
                    || nextPoints < 1 || nextPoints > 100
                    || missingPoints < 1 || missingPoints > nextPoints) {
                throw new IllegalArgumentException("invalid crafting quality projection");
            }
        }

        public boolean complete() { return quality == 6; }
    }
}
