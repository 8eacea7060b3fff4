/*
 * Turns an item stack into a weapon resolution: it reads the profile attached to the item type
 * and, if the profile has variants, picks one using the stack's custom data. It then settles the
 * tier from the stack's quality component. Any missing piece gives a non-ACTIVE status rather than
 * falling back to the base definition. defaultTier follows the same selection path and must stay
 * in step with resolve.
 */
package com.ixnovik.survival.weapon;

import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModDataComponents;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Fail-closed resolver for data-map weapon profiles. */
public final class WeaponProfileResolver {
    private WeaponProfileResolver() {}

    public static WeaponResolution resolve(ItemStack stack) {
        WeaponProfile profile = stack.typeHolder().getData(DtcDataMaps.WEAPON);
        if (profile == null) {
            return WeaponResolution.missing(WeaponResolution.Status.NO_PROFILE,
                    "No synchronized DTC weapon data-map entry");
        }

        WeaponDefinition definition = profile.definition();
        String evidence = profile.auditEvidence();
        if (!profile.variants().isEmpty()) {
            // The variant id is read from the stack's standard custom-data tag under the profile's
            // key and trimmed; an absent tag or field yields "".
            String variantId = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                    .getStringOr(profile.variantComponentKey(), "").trim();
            if (variantId.isEmpty()) {
                return new WeaponResolution(WeaponResolution.Status.MISSING_VARIANT_ID, Optional.of(profile),
                        Optional.empty(), 0, 0, Optional.empty(),
                        "Required standard custom-data field " + profile.variantComponentKey() + " is absent");
            }
            // The lookup matches the trimmed id exactly against the profile's variant keys.
            definition = profile.variants().get(variantId);
            if (definition == null) {
                return new WeaponResolution(WeaponResolution.Status.UNKNOWN_VARIANT, Optional.of(profile),
                        Optional.empty(), 0, 0, Optional.empty(), "Un-audited weapon variant: " + variantId);
            }
            // For a variant, the result reports that variant's own evidence instead of the
            // profile-level text.
            evidence = definition.auditEvidence();
        }
        int tier = stack.getOrDefault(ModDataComponents.EQUIPMENT_QUALITY.get(), definition.defaultTier());
        // A stored tier outside 1 to 6, such as 9 or 0, is replaced by the definition's default
        // tier, so modSlots always gets a valid tier.
        if (tier < 1 || tier > 6) tier = definition.defaultTier();
        return new WeaponResolution(WeaponResolution.Status.ACTIVE, Optional.of(profile), Optional.of(definition),
                tier, definition.modSlots(tier), Optional.of(NativeWeaponValuesReader.read(stack, definition)), evidence);
    }

    /** Default tier of the resolved definition, or empty when no definition can be resolved. */
    public static java.util.OptionalInt defaultTier(ItemStack stack) {
        // Uses the same variant selection as resolve but ignores the stack's quality component, so
        // it returns the definition's default even when the stack stores another tier.
        WeaponProfile profile = stack.typeHolder().getData(DtcDataMaps.WEAPON);
        if (profile == null) return java.util.OptionalInt.empty();
        WeaponDefinition definition = profile.definition();
        if (!profile.variants().isEmpty()) {
            String variantId = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                    .getStringOr(profile.variantComponentKey(), "").trim();
            if (variantId.isEmpty()) return java.util.OptionalInt.empty();
            definition = profile.variants().get(variantId);
            if (definition == null) return java.util.OptionalInt.empty();
        }
        return java.util.OptionalInt.of(definition.defaultTier());
    }
}
