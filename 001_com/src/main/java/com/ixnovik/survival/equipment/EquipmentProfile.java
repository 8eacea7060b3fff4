/*
 * Validated equipment profile that binds a selector to slots, weight, quality handling, protection
 * policy, effects and mod limits. The compact constructor copies collections into immutable sets
 * and lists. It throws IllegalArgumentException on any inconsistent combination, so a constructed
 * profile always satisfies these rules. safeFallback builds the inert profile used for
 * unrecognized items.
 */
package com.ixnovik.survival.equipment;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/** One immutable effective equipment profile. */
public record EquipmentProfile(
        int schemaVersion,
        String profileId,
        EquipmentSelector selector,
        Set<OuterEquipmentSlot> outerSlots,
        Set<ClimateSlot> climateSlots,
        String setId,
        WeightClass weightClass,
        QualityMode qualityMode,
        NativeProtectionPolicy protectionPolicy,
        EquipmentEffects effects,
        int itemModSlotCap,
        Set<ModCategory> allowedModCategories,
        List<String> acquisitionPaths,
        String expectedSemanticSignature
) {
    public static final int CURRENT_SCHEMA = 1;

    public EquipmentProfile {
        // Only schema 1 is accepted, and any other number fails before the other checks run.
        if (schemaVersion != CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported equipment profile schema: " + schemaVersion);
        }
        profileId = requireText(profileId, "profileId");
        Objects.requireNonNull(selector, "selector");
        // Set.copyOf makes the collections immutable and rejects null collections or elements.
        outerSlots = Set.copyOf(outerSlots);
        climateSlots = Set.copyOf(climateSlots);
        setId = setId == null ? "" : setId.trim();
        Objects.requireNonNull(weightClass, "weightClass");
        Objects.requireNonNull(qualityMode, "qualityMode");
        Objects.requireNonNull(protectionPolicy, "protectionPolicy");
        Objects.requireNonNull(effects, "effects");
        allowedModCategories = Set.copyOf(allowedModCategories);
        acquisitionPaths = List.copyOf(acquisitionPaths);
        expectedSemanticSignature = expectedSemanticSignature == null ? "" : expectedSemanticSignature.trim();

        // Outer armor and climate slots are mutually exclusive, but a profile with neither is
        // allowed.
        if (!outerSlots.isEmpty() && !climateSlots.isEmpty()) {
            throw new IllegalArgumentException("a profile cannot be outer armor and climate underlayer at once");
        }
        // Climate underlayers must be pure clothing: no physical armor, pockets, mod slots or mod
        // categories.
        if (!climateSlots.isEmpty()) {
            if (protectionPolicy != NativeProtectionPolicy.NO_PHYSICAL_ARMOR) {
                throw new IllegalArgumentException("climate underlayers must use NO_PHYSICAL_ARMOR");
            }
            if (effects.pocketSlots() != 0 || itemModSlotCap != 0 || !allowedModCategories.isEmpty()) {
                throw new IllegalArgumentException("climate underlayers cannot have armor mods or pockets");
            }
        }
        // Overriding native protection is allowed only with an EXACT_ID selector.
        if (protectionPolicy == NativeProtectionPolicy.OVERRIDE_EXACT_ID
                && selector.kind() != EquipmentSelector.Kind.EXACT_ID) {
            throw new IllegalArgumentException("native protection override requires an exact registry ID");
        }
        if (itemModSlotCap < 0 || itemModSlotCap > 4) {
            throw new IllegalArgumentException("itemModSlotCap must be between 0 and 4");
        }
        // Combined with the 0..4 cap check, a NONE quality mode forces a cap of 0.
        if (qualityMode == QualityMode.NONE && itemModSlotCap != 0) {
            throw new IllegalArgumentException("quality-less equipment cannot expose scaling mod slots");
        }
        // setId was trimmed above, so a whitespace-only value counts as no set.
        if (!setId.isEmpty() && outerSlots.isEmpty()) {
            throw new IllegalArgumentException("only outer equipment can belong to a set");
        }
        if (acquisitionPaths.stream().anyMatch(String::isBlank)) {
            throw new IllegalArgumentException("acquisition paths must not be blank");
        }
    }

    /**
     * An empty expected signature matches anything, including a null actual signature.
     */
    public boolean semanticSignatureMatches(String actualSignature) {
        return expectedSemanticSignature.isEmpty() || expectedSemanticSignature.equals(actualSignature);
    }

    /** Mod slots for the given quality, never above the profile's cap. */
    public int modSlots(EquipmentQuality quality) {
        Objects.requireNonNull(quality, "quality");
        // The quality decides the count, and the profile cap bounds it.
        return quality.modSlotsCappedAt(itemModSlotCap);
    }

    /**
     * Builds a profile for an unknown item that passes every rule above. It uses an exact-ID
     * selector at priority 0, with no slots, no set, no quality, no mods, no effects and
     * INHERIT_SAFE protection.
     */
    static EquipmentProfile safeFallback(String itemId) {
        return new EquipmentProfile(
                CURRENT_SCHEMA,
                "generated_inherit_safe:" + itemId,
                new EquipmentSelector(EquipmentSelector.Kind.EXACT_ID, itemId, 0),
                Set.of(),
                Set.of(),
                "",
                WeightClass.IMPROVISED,
                QualityMode.NONE,
                NativeProtectionPolicy.INHERIT_SAFE,
                EquipmentEffects.NONE,
                0,
                Set.of(),
                List.of("unknown"),
                "");
    }

    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(name + " must not be blank");
        return value.trim();
    }
}
