/*
 * Reduces a stack's equippability to one equipment slot, taken from the item's own slot answer or
 * from vanilla's Equipable, and fixes every other equippable property as a constant.
 */
package com.ixnovik.survival.port;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;

/**
 * A minimal equippable description: the equipment slot an item goes into, with fixed defaults for
 * the remaining equippable properties.
 */
public record Equippable(EquipmentSlot slot) {

    /** The equippable implied by the stack's item, if any. */
    public static Equippable of(ItemStack prototype) {
        if (prototype == null || prototype.isEmpty()) return null;
        // The item's stack-aware slot is asked first; vanilla Equipable is consulted only when
        // that returns null, and null from both means not equippable.
        EquipmentSlot slot = prototype.getItem().getEquipmentSlot(prototype);
        if (slot != null) return new Equippable(slot);
        Equipable equippable = Equipable.get(prototype);
        return equippable == null ? null : new Equippable(equippable.getEquipmentSlot());
    }

    public boolean swappable() { return true; }

    public boolean damageOnHurt() { return true; }

    public boolean canBeSheared() { return false; }

    /** No entity allow-list: any entity type may equip it. */
    public boolean canBeEquippedBy(Holder<EntityType<?>> entityType) { return true; }

    /** The equippable of the item's default instance; null if not equippable. */
    public static Equippable prototype(ItemStack stack) {
        // Reads the item's default instance, so changes made on this particular stack do not
        // affect the answer.
        return stack == null ? null : of(stack.getItem().getDefaultInstance());
    }
}
