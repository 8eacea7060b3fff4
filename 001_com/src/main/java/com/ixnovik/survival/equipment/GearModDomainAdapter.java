/*
 * Converts gear mod profile data into armor mod definitions and maps native armor slots to outer
 * slots. toDefinition derives the quality mode from the category and validates the serialized slot
 * list through parseAllowedSlots.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.data.GearModProfile;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.entity.EquipmentSlot;

public final class GearModDomainAdapter {
    private GearModDomainAdapter() {
    }

    public static ArmorModDefinition toDefinition(String gearModId, GearModProfile profile) {
        Objects.requireNonNull(profile, "profile");
        // TOOL_HOLDER and TRADE_BADGE mods are binary; every other category uses
        // PERSISTED_Q1_TO_Q6.
        QualityMode mode = profile.category() == ModCategory.TOOL_HOLDER
                || profile.category() == ModCategory.TRADE_BADGE
                ? QualityMode.BINARY : QualityMode.PERSISTED_Q1_TO_Q6;
        return new ArmorModDefinition(gearModId, profile.category(), mode,
                parseAllowedSlots(profile.allowedSlots()));
    }

    /**
     * Parsing ignores case, so "head" and "HEAD" both give HEAD, and duplicates collapse. A null,
     * an unknown name or an empty list throws IllegalArgumentException.
     */
    public static Set<OuterEquipmentSlot> parseAllowedSlots(Iterable<String> serializedSlots) {
        Objects.requireNonNull(serializedSlots, "serializedSlots");
        EnumSet<OuterEquipmentSlot> result = EnumSet.noneOf(OuterEquipmentSlot.class);
        for (String slot : serializedSlots) {
            if (slot == null) {
                throw new IllegalArgumentException("gear mod slot must not be null");
            }
            try {
                result.add(OuterEquipmentSlot.valueOf(slot.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("unknown gear mod slot: " + slot, exception);
            }
        }
        if (result.isEmpty()) {
            throw new IllegalArgumentException("gear mod must allow at least one slot");
        }
        // Returns an unmodifiable copy, so callers cannot edit the parsed set.
        return Set.copyOf(result);
    }

    /**
     * GLOVES has no native slot, so only the four vanilla armor slots map. Hands, body and other
     * slots throw.
     */
    public static OuterEquipmentSlot outerSlot(EquipmentSlot slot) {
        Objects.requireNonNull(slot, "slot");
        if (slot == EquipmentSlot.HEAD) {
            return OuterEquipmentSlot.HEAD;
        }
        if (slot == EquipmentSlot.CHEST) {
            return OuterEquipmentSlot.CHEST;
        }
        if (slot == EquipmentSlot.LEGS) {
            return OuterEquipmentSlot.LEGS;
        }
        if (slot == EquipmentSlot.FEET) {
            return OuterEquipmentSlot.FEET;
        }
        throw new IllegalArgumentException("not a native outer armor slot: " + slot);
    }
}
