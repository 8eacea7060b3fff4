/*
 * Rewrites a stack's stored equipment quality so it matches either the quality its item type
 * declares or the quality already held in its armor modification data. normalize reads the default
 * through profileDefault and picks a quality. It writes that quality to the quality component and,
 * when they differ, to the modification data. It then always lets EquipmentTierService resync the
 * stack.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModDataComponents;
import com.ixnovik.survival.weapon.WeaponProfileResolver;

import java.util.OptionalInt;

import net.minecraft.world.item.ItemStack;

/**
 * Normalizes crafted equipment back to the quality declared by its installed profile.
 */
public final class CraftedEquipmentQuality {
    private CraftedEquipmentQuality() {}

    /** @return whether any explicit DTC quality value was corrected. */
    public static boolean normalize(ItemStack stack, boolean forceProfileDefault) {
        // With no armor profile and no weapon tier, or with the two disagreeing, the stack is left
        // untouched and false is returned.
        final OptionalInt profileDefault = profileDefault(stack);
        if (profileDefault.isEmpty()) return false;

        final var modifications = stack.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        final Integer storedQuality = stack.get(ModDataComponents.EQUIPMENT_QUALITY.get());
        // Forced mode takes the default. Otherwise modification data wins, then the stored value,
        // then the default, all clamped to 1..6, so a stored 9 without modifications becomes 6.
        final int quality = Math.max(1, Math.min(6, forceProfileDefault
            ? profileDefault.getAsInt()
            : modifications != null ? modifications.quality()
                : storedQuality != null ? storedQuality : profileDefault.getAsInt()));
        // A missing quality component counts as a change, so the first normalize always writes
        // one.
        boolean changed = storedQuality == null || storedQuality != quality;
        if (changed) stack.set(ModDataComponents.EQUIPMENT_QUALITY.get(), quality);
        if (modifications != null && modifications.quality() != quality) {
            stack.set(ModDataComponents.ARMOR_MODIFICATIONS.get(), new ArmorModificationData(
                1, quality, modifications.installedMods(), modifications.unresolvedMods()
            ));
            changed = true;
        }
        // The sync call sits left of the ||, so it runs even when nothing changed above.
        return EquipmentTierService.synchronizeArmorQuality(stack) || changed;
    }

    private static OptionalInt profileDefault(ItemStack stack) {
        if (stack.isEmpty()) return OptionalInt.empty();
        final var profile = stack.typeHolder().getData(DtcDataMaps.ARMOR);
        final var dynamicWeaponTier = WeaponProfileResolver.defaultTier(stack);
        if (profile != null && dynamicWeaponTier.isPresent()
            && profile.defaultQuality() != dynamicWeaponTier.getAsInt()) {
            return OptionalInt.empty();
        }
        return profile != null ? OptionalInt.of(profile.defaultQuality()) : dynamicWeaponTier;
    }
}
