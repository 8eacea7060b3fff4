/*
 * Defines one tutorial challenge as an immutable record and rejects invalid definitions at
 * construction. Lists are copied, and required references are checked for null. Counts, the reward
 * and text keys are checked against fixed ranges.
 */
package com.ixnovik.survival.challenge;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Immutable tutorial challenge definition: recipes, requirements, trigger, target and XP reward. */
public record TutorialChallenge(String id, ChallengeGroup group, Identifier iconItemId,
        Identifier triggerItemId, ChallengeTrigger trigger, List<Identifier> recipeIds,
        List<TutorialRequirement> requirements, int resultCount, int target, int xpReward,
        Optional<String> prerequisiteId, String titleTranslationKey,
        String descriptionTranslationKey, String hintTranslationKey,
        String objectiveTranslationKey, String stationTranslationKey) {
    public TutorialChallenge {
        // Ids must be 1 to 48 characters of lowercase letters, digits or underscore; the same rule
        // applies to a present prerequisite id.
        validateStableId(id); Objects.requireNonNull(group, "group");
        Objects.requireNonNull(iconItemId, "iconItemId"); Objects.requireNonNull(triggerItemId, "triggerItemId");
        // The input lists are copied, so later changes by the caller do not affect the challenge.
        Objects.requireNonNull(trigger, "trigger"); recipeIds = List.copyOf(Objects.requireNonNull(recipeIds, "recipeIds")); requirements = List.copyOf(Objects.requireNonNull(requirements, "requirements"));
        // The Optional itself must not be null. An empty Optional means there is no prerequisite.
        Objects.requireNonNull(prerequisiteId, "prerequisiteId").ifPresent(TutorialChallenge::validateStableId);
        if (recipeIds.size() > 8) throw new IllegalArgumentException("tutorial challenge supports at most eight recipe ids");
        if (requirements.size() > 8) throw new IllegalArgumentException("tutorial challenge supports at most eight requirements");
        // resultCount and target must each be from 1 to 64, and xpReward from 1 to 10000.
        if (resultCount < 1 || resultCount > 64 || target < 1 || target > 64) throw new IllegalArgumentException("invalid tutorial result or objective count");
        if (xpReward < 1 || xpReward > 10_000) throw new IllegalArgumentException("invalid tutorial XP reward");
        validateTranslationKey(titleTranslationKey); validateTranslationKey(descriptionTranslationKey);
        validateTranslationKey(hintTranslationKey); validateTranslationKey(objectiveTranslationKey);
        validateTranslationKey(stationTranslationKey);
    }

    private static void validateStableId(String value) {
        if (value == null || !value.matches("[a-z0-9_]{1,48}")) {
            throw new IllegalArgumentException("invalid tutorial challenge id: " + value);
        }
    }

    /**
     * A null check is done here, so each translation key must be non-null, non-blank and at most
     * 160 characters.
     */
    private static void validateTranslationKey(String key) {
        if (key == null || key.isBlank() || key.length() > 160)
            throw new IllegalArgumentException("invalid tutorial translation key");
    }
}
