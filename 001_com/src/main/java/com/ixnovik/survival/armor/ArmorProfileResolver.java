/*
 * Finds the armor profile for a stack in a given slot, preferring the registered data-map entry
 * and otherwise building a minimal profile for ordinary equippable armor from its attribute
 * modifiers.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.data.ArmorProfile;
import com.ixnovik.survival.equipment.ArmorSetBonus;
import com.ixnovik.survival.equipment.WeightClass;
import com.ixnovik.survival.registry.DtcDataMaps;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;

public final class ArmorProfileResolver {
    private ArmorProfileResolver() {}

    /** Returns the item's data-map armor profile; otherwise, for equippable humanoid armor worn in its own slot,
     * a fallback profile derived from its armor and toughness attributes; otherwise null. */
    public static ArmorProfile resolve(ItemStack stack, EquipmentSlot slot) {
        ArmorProfile explicit = stack.typeHolder().getData(DtcDataMaps.ARMOR);
        if (explicit != null) return explicit;
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        // Non-equippable items, items worn outside their own slot and slots that are not humanoid
        // armor get no profile.
        if (equippable == null || equippable.slot() != slot || slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return null;
        ItemAttributeModifiers attributes = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // Attribute totals are computed for this slot from a base of 0 and clamped at zero, so
        // negative modifiers cannot lower the penalty below 0.15.
        float armor = (float) Math.max(0.0, attributes.compute(Attributes.ARMOR, 0.0, slot));
        float toughness = (float) Math.max(0.0, attributes.compute(Attributes.ARMOR_TOUGHNESS, 0.0, slot));
        // The penalty is 0.15, plus 0.22 per armor point, plus 0.08 per toughness point, capped at
        // 5; e.g. armor 8 and toughness 2 give 0.15 + 1.76 + 0.16 = 2.07.
        float penalty = Math.min(5.0F, 0.15F + (armor * 0.22F) + (toughness * 0.08F));
        // Every other stat is zero and the weight class is IMPROVISED, so only the penalty
        // reflects how protective the item is.
        return new ArmorProfile(0.0F, penalty, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0, 1, 0,
                WeightClass.IMPROVISED, "", ArmorSetBonus.NONE,
                "inherit_safe: public equippable and attribute components; native armor remains single-applied");
    }
}
