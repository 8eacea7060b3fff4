/*
 * Lets loot generation set and read an equipment quality from 1 to 6 on item stacks. A stack
 * qualifies only if its armor data-map default and its weapon default tier agree, or if only one
 * of them exists. applyLootQuality writes the equipment-quality component, updates armor
 * modifications when present and then runs EquipmentTierService synchronization. readLootQuality
 * checks armor modifications first, then equipment quality, then the default.
 */
package com.ixnovik.survival.api;

import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.data.ArmorProfile;
import com.ixnovik.survival.equipment.EquipmentTierService;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModDataComponents;
import com.ixnovik.survival.weapon.WeaponProfileResolver;

import java.util.Objects;
import java.util.OptionalInt;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

/**
 * Public ItemStack adapter for loot-table quality initialization. Only stacks with a compatible
 * armor or weapon default tier are accepted.
 */
public final class LootEquipmentQualityApi {
    /**
     * Both bounds are inclusive and are shared by requireQuality and validOrZero.
     */
    private static final int MIN_QUALITY = 1;
    private static final int MAX_QUALITY = 6;

    private LootEquipmentQualityApi() {}

    /**
     * A null stack throws; an empty stack, or one with no compatible default, is unsupported.
     */
    public static boolean supportsLootQuality(ItemStack stack) {
        Objects.requireNonNull(stack, "stack");
        return !stack.isEmpty() && compatibleDefaultQuality(stack).isPresent();
    }

    /** Writes the quality into the equipment-quality and armor-modification components. */
    public static boolean applyLootQuality(ItemStack stack, int quality) {
        Objects.requireNonNull(stack, "stack");
        // An out-of-range quality throws before the stack is examined, even for unsupported
        // stacks.
        requireQuality(quality);
        if (!supportsLootQuality(stack)) return false;

        // A missing component reads as null, which never equals the boxed quality, so the value is
        // written.
        boolean changed = !Integer.valueOf(quality).equals(stack.get(ModDataComponents.EQUIPMENT_QUALITY.get()));
        if (changed) stack.set(ModDataComponents.EQUIPMENT_QUALITY.get(), quality);

        ArmorModificationData modifications = stack.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        if (modifications != null && modifications.quality() != quality) {
            // The record is rebuilt with 1 as its first value and the new quality, keeping the
            // installed and unresolved mods.
            stack.set(ModDataComponents.ARMOR_MODIFICATIONS.get(), new ArmorModificationData(
                    1, quality, modifications.installedMods(),
                    modifications.unresolvedMods()));
            changed = true;
        }
        // Synchronization is on the left of the ||, so it always runs even when nothing has
        // changed yet.
        return EquipmentTierService.synchronizeArmorQuality(stack) || changed;
    }

    public static int readLootQuality(ItemStack stack) {
        Objects.requireNonNull(stack, "stack");
        OptionalInt defaultQuality = compatibleDefaultQuality(stack);
        // Unsupported or empty stacks read as 0, which is below the valid range.
        if (stack.isEmpty() || defaultQuality.isEmpty()) return 0;
        ArmorModificationData modifications = stack.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        // Once the modifications component exists, an out-of-range stored value reads as 0 and
        // never falls back to the default.
        if (modifications != null) return validOrZero(modifications.quality());
        Integer quality = stack.get(ModDataComponents.EQUIPMENT_QUALITY.get());
        // For example, a stack whose armor default is 3 and that has neither component reads as 3.
        return quality == null ? defaultQuality.getAsInt() : validOrZero(quality);
    }

    private static ArmorProfile armorProfile(ItemStack stack) {
        return stack.typeHolder().getData(DtcDataMaps.ARMOR);
    }

    private static OptionalInt compatibleDefaultQuality(ItemStack stack) {
        ArmorProfile armor = armorProfile(stack);
        return compatibleDefaultQuality(armor == null ? null : armor.defaultQuality(), WeaponProfileResolver.defaultTier(stack));
    }

    /** Armor and weapon defaults must agree; without an armor default the weapon tier is used. */
    static OptionalInt compatibleDefaultQuality(Integer armorQuality, OptionalInt weaponQuality) {
        Objects.requireNonNull(weaponQuality, "weaponQuality");
        if (armorQuality == null) return weaponQuality;
        if (!weaponQuality.isEmpty() && armorQuality.intValue() != weaponQuality.getAsInt())
            return OptionalInt.empty();
        return OptionalInt.of(armorQuality.intValue());
    }

    private static int validOrZero(int quality) {
        // For example, 0 or 7 becomes 0, while 1 through 6 pass unchanged.
        return quality < MIN_QUALITY || quality > MAX_QUALITY ? 0 : quality;
    }

    private static void requireQuality(int quality) {
        if (quality < MIN_QUALITY || quality > MAX_QUALITY)
            throw new IllegalArgumentException("loot quality must be between " + MIN_QUALITY + " and " + MAX_QUALITY);
    }
}
