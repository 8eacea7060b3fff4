/*
 * Derives a stack's quality from its data components and turns quality into modification capacity,
 * a native-armor multiplier, a scaled maximum durability and rescaled wear.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.config.SurvivalConfig;
import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.data.ArmorProfile;
import com.ixnovik.survival.registry.ModDataComponents;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/**
 * Resolves equipment quality levels (1..6) and scales native armor and
 * durability by quality.
 */
public final class EquipmentTier {
    private EquipmentTier() {
    }

    public static EquipmentQuality quality(ItemStack stack, int fallbackQuality) {
        return EquipmentQuality.fromLevel(level(stack, fallbackQuality));
    }

    /**
     * Armor-modification data wins over the plain quality component, which wins over the caller's
     * fallback; clamping to 1..6 means quality() never throws for out-of-range stored values.
     */
    public static int level(ItemStack stack, int fallbackQuality) {
        ArmorModificationData data =
                stack.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        if (data != null) {
            return clamp(data.quality());
        }
        Integer component = stack.get(ModDataComponents.EQUIPMENT_QUALITY.get());
        return clamp(component == null ? fallbackQuality : component);
    }

    public static int armorModCapacity(ItemStack stack, ArmorProfile profile) {
        return Math.min(profile.itemModSlotCap(),
                SurvivalConfig.slotsForQuality(level(stack, profile.defaultQuality())));
    }

    /**
     * At quality 6 every class reaches exactly 1.0; lower qualities scale down linearly, so a
     * light item at quality 1 gets 800/1230, about 0.65, while heavy loses less, 1800/2100, about
     * 0.86.
     */
    static double nativeArmorFactor(WeightClass weightClass, int quality) {
        requireQuality(quality);
        return switch (Objects.requireNonNull(weightClass, "weightClass")) {
            case IMPROVISED, LIGHT -> (800 + 86 * (quality - 1)) / 1230.0;
            case MEDIUM -> (1300 + 86 * (quality - 1)) / 1730.0;
            case HEAVY -> (1800 + 60 * (quality - 1)) / 2100.0;
        };
    }

    static int nativeMaximumDamage(int nativeMaximum, int quality) {
        requireQuality(quality);
        if (nativeMaximum < 2) {
            throw new IllegalArgumentException("nativeMaximum must be at least two");
        }
        // Rounds nativeMaximum times (quality+4)/10 to nearest, so quality 6 keeps the native
        // value and quality 1 roughly halves it: 55 becomes (275+5)/10 = 28. Long math avoids
        // overflow, and the floor of 2 matches the minimum this class accepts.
        long scaled = ((long) nativeMaximum * (quality + 4) + 5L) / 10L;
        return (int) Math.max(2L, scaled);
    }

    static int preserveWear(int wear, int oldMaximum, int newMaximum) {
        if (oldMaximum < 2 || newMaximum < 2 || wear < 0 || wear > oldMaximum) {
            throw new IllegalArgumentException("invalid durability state");
        }
        if (wear == 0) {
            return 0;
        }
        if (wear == oldMaximum) {
            return newMaximum;
        }
        // Rounds proportional wear up, and never below 1, so a damaged item stays damaged: wear 50
        // of 100 moved to a maximum of 28 becomes (1400+99)/100 = 14.
        long alreadyUsed = ((long) wear * newMaximum + oldMaximum - 1L) / oldMaximum;
        return (int) Math.max(1L, alreadyUsed);
    }

    private static void requireQuality(int quality) {
        if (quality < 1 || quality > 6) {
            throw new IllegalArgumentException("quality must be 1..6");
        }
    }

    private static int clamp(int value) {
        return Math.max(1, Math.min(6, value));
    }
}
