/*
 * Immutable hazard settings for one badge-protected biome, created only through validate. validate
 * checks a raw definition against the expected BadgeType and copies it, trimming the profile id.
 */
package com.ixnovik.survival.badge;

/** Validated hazard profile built from a profile definition. */
public record HazardProfile(
    int schemaVersion,
    String profileId,
    String biomeId,
    BadgeType requiredBadge,
    int warningTicks,
    double exposurePerTick,
    double protectedDecayPerTick,
    double maximumExposure
) {
    public static final int CURRENT_SCHEMA = 1;

    /**
     * Checks run in order, and the first failure's code becomes the exception message.
     */
    static HazardProfile validate(HazardProfileDefinition definition, BadgeType requiredBadge) {
        if (definition.schemaVersion() != CURRENT_SCHEMA) throw new IllegalArgumentException("unsupported_schema");
        if (definition.profileId() == null || definition.profileId().isBlank()) throw new IllegalArgumentException("blank_profile_id");
        // The definition must name exactly the badge's item id and biome id, so each profile is
        // bound to one BadgeType.
        if (!requiredBadge.itemId().equals(definition.requiredBadgeItemId())) throw new IllegalArgumentException("badge_target_mismatch");
        if (!requiredBadge.biomeId().equals(definition.biomeId())) throw new IllegalArgumentException("biome_target_mismatch");
        if (BadgeType.PINE_FOREST.equals(definition.biomeId())) throw new IllegalArgumentException("pine_forest_must_not_have_hazard_profile");
        if (definition.warningTicks() < 1) throw new IllegalArgumentException("warning_ticks_must_be_positive");
        // Zero, negative, NaN and infinite rates are all rejected, and the same rule applies to
        // decay and maximum exposure below.
        if (!Double.isFinite(definition.exposurePerTick()) || definition.exposurePerTick() <= 0.0D)
            throw new IllegalArgumentException("exposure_rate_must_be_positive_and_finite");
        if (!Double.isFinite(definition.protectedDecayPerTick()) || definition.protectedDecayPerTick() <= 0.0D)
            throw new IllegalArgumentException("decay_rate_must_be_positive_and_finite");
        if (!Double.isFinite(definition.maximumExposure()) || definition.maximumExposure() <= 0.0D)
            throw new IllegalArgumentException("maximum_exposure_must_be_positive_and_finite");
        // Only the profile id is trimmed; the biome id is stored as given, and it already matched
        // the badge exactly.
        return new HazardProfile(CURRENT_SCHEMA, definition.profileId().trim(), definition.biomeId(), requiredBadge,
            definition.warningTicks(), definition.exposurePerTick(), definition.protectedDecayPerTick(), definition.maximumExposure());
    }
}
