/*
 * Describes one recipe's unlock rule: which series and tier it belongs to, what it produces, where
 * it is crafted, and how many knowledge points of that series unlock it. The canonical constructor
 * rejects nulls and out-of-range values, and the shorter constructors fill in defaults before
 * delegating to it. isUnlocked and missingPoints compare a player's point count against
 * requiredPoints.
 */
package com.ixnovik.survival.knowledge;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Immutable, validated recipe gate. This record performs the validation and
 * exposes a pure unlock function.
 */
public record KnowledgeRecipeGate(
    Identifier recipeId,
    KnowledgeSeries series,
    KnowledgeTier requiredTier,
    Identifier resultItemId,
    String stationTranslationKey,
    Identifier modelId,
    List<KnowledgeMaterialRequirement> materials,
    int requiredPoints
) {
    public KnowledgeRecipeGate {
        Objects.requireNonNull(recipeId, "recipeId");
        Objects.requireNonNull(series, "series");
        Objects.requireNonNull(requiredTier, "requiredTier");
        Objects.requireNonNull(resultItemId, "resultItemId");
        Objects.requireNonNull(stationTranslationKey, "stationTranslationKey");
        Objects.requireNonNull(modelId, "modelId");
        // The list is copied, so later changes to the caller's list do not alter the gate.
        materials = List.copyOf(Objects.requireNonNull(materials, "materials"));
        if (requiredPoints < 0 || requiredPoints > 100) {
            throw new IllegalArgumentException("required knowledge points must be within 0..100");
        }
        if (stationTranslationKey.isBlank() || stationTranslationKey.length() > 128) {
            throw new IllegalArgumentException("invalid recipe station translation key");
        }
    }

    public KnowledgeRecipeGate(
        Identifier recipeId,
        KnowledgeSeries series,
        KnowledgeTier requiredTier,
        Identifier resultItemId,
        String stationTranslationKey,
        Identifier modelId,
        List<KnowledgeMaterialRequirement> materials
    ) {
        // Without an explicit threshold, the gate unlocks at the minimum point count of its
        // required tier.
        this(recipeId, series, requiredTier, resultItemId, stationTranslationKey, modelId,
            materials, requiredTier.minimumPoints());
    }

    public KnowledgeRecipeGate(
        Identifier recipeId,
        KnowledgeSeries series,
        KnowledgeTier requiredTier,
        Identifier resultItemId,
        String stationTranslationKey
    ) {
        // The result item's id is reused as the model id, and the gate lists no material
        // requirements.
        this(recipeId, series, requiredTier, resultItemId, stationTranslationKey, resultItemId,
            List.of());
    }

    public KnowledgeRecipeGate(
        Identifier recipeId,
        KnowledgeSeries series,
        KnowledgeTier requiredTier,
        Identifier resultItemId,
        String stationTranslationKey,
        List<KnowledgeMaterialRequirement> materials
    ) {
        // Same defaulting as above for the model id, but the given materials are kept.
        this(recipeId, series, requiredTier, resultItemId, stationTranslationKey, resultItemId,
            materials);
    }

    public boolean isUnlocked(int knowledgePoints) {
        return missingPoints(knowledgePoints) == 0;
    }

    public int missingPoints(int knowledgePoints) {
        // Input is clamped to 0..100 first, then the shortfall is floored at zero. With
        // requiredPoints 40: 25 points gives 15 missing, 60 gives 0, and -5 counts as 0 and gives
        // 40.
        return Math.max(0, requiredPoints - Math.clamp(knowledgePoints, 0, 100));
    }
}
