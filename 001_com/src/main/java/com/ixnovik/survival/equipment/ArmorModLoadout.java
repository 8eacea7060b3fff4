/*
 * Decides whether a list of armor mods may sit on one outer slot of a profiled item. It returns an
 * accepted flag, a reason string and the accepted categories. Checks run in a fixed order and stop
 * at the first failure: the profile slot, then the slot count, then for each mod its slot, profile
 * category, conflict with earlier mods and duplication. Because mods are checked in list order,
 * that order decides which reason is reported.
 */
package com.ixnovik.survival.equipment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Deterministic distinct-category and profile-cap validation for armor mods. */
public final class ArmorModLoadout {
    private ArmorModLoadout() {}

    public static Validation validate(EquipmentProfile profile, EquipmentQuality quality,
            OuterEquipmentSlot slot, List<ArmorModDefinition> presentMods) {
        // Takes the configured slot count from the item's quality and assumes no unresolved
        // references.
        return validate(profile, slot, presentMods, profile.modSlots(quality), 0);
    }

    /**
     * Counts present and unresolved mod references together against the
     * smaller of the configured quality slots and the profile's slot cap.
     */
    public static Validation validate(EquipmentProfile profile, OuterEquipmentSlot slot,
            List<ArmorModDefinition> presentMods, int configuredQualitySlots, int unresolvedMods) {
        // A count outside 0..4 is a caller error and throws, rather than yielding a rejected
        // Validation.
        if (configuredQualitySlots < 0 || configuredQualitySlots > 4) {
            throw new IllegalArgumentException("configuredQualitySlots must be between 0 and 4");
        }
        if (unresolvedMods < 0 || unresolvedMods > 4) {
            throw new IllegalArgumentException("unresolvedReferences must be between 0 and 4");
        }
        if (!profile.outerSlots().contains(slot)) {
            return Validation.rejected("profile_slot_not_allowed:" + slot);
        }
        // Example: the quality allows 3 slots and the profile caps at 2, so 2 slots are effective.
        // Two present mods plus one unresolved makes 3, which is rejected.
        int effectiveSlots = Math.min(configuredQualitySlots, profile.itemModSlotCap());
        if (presentMods.size() + unresolvedMods > effectiveSlots) {
            return Validation.rejected("quality_or_profile_slot_cap");
        }
        EnumSet<ModCategory> accepted = EnumSet.noneOf(ModCategory.class);
        for (ArmorModDefinition mod : presentMods) {
            if (!mod.allowedSlots().contains(slot)) {
                return Validation.rejected("slot_not_allowed:" + mod.registryId());
            }
            if (!profile.allowedModCategories().contains(mod.category())) {
                return Validation.rejected("category_not_allowed:" + mod.category());
            }
            // Only the incompatibility list of the mod being checked is consulted. If A lists B
            // but B does not list A, the pair is caught only when A comes after B.
            if (!Collections.disjoint(accepted, mod.category().incompatibleWith())) {
                return Validation.rejected("incompatible_category:" + mod.category());
            }
            if (!accepted.add(mod.category())) {
                return Validation.rejected("duplicate_category:" + mod.category());
            }
        }
        return new Validation(true, "accepted", Set.copyOf(accepted));
    }

    public record Validation(boolean accepted, String reason, Set<ModCategory> categories) {
        private static Validation rejected(String reason) {
            return new Validation(false, reason, Set.of());
        }
    }
}
