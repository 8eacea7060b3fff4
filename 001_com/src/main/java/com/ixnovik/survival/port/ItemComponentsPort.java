/*
 * Answers weapon questions about a stack through data components and PortItems, and computes
 * attribute values from a stack's modifier component. modifiers supplies the component, which
 * compute then folds over a base value for one attribute and equipment slot. The remaining methods
 * are independent lookups guarded against null stacks.
 */
package com.ixnovik.survival.port;

import de.ixvenia.dtccore.port.AttackRange;
import de.ixvenia.dtccore.port.KineticWeapon;
import de.ixvenia.dtccore.port.PiercingWeapon;
import de.ixvenia.dtccore.port.PortItems;
import de.ixvenia.dtccore.registry.ModDataComponents;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.phys.AABB;

/**
 * Item-component helpers: weapon, piercing and kinetic components, attack range and attribute
 * modifiers of a stack.
 */
public final class ItemComponentsPort {
    private ItemComponentsPort() {}

    /** Weapon-ness is {@link PortItems#isWeapon}'s answer. */
    public static boolean isWeapon(ItemStack stack) {
        // Null and empty stacks are rejected before PortItems is asked.
        return stack != null && !stack.isEmpty() && PortItems.isWeapon(stack);
    }

    public static boolean isPiercingWeapon(ItemStack stack) {
        // Only null is guarded; the presence of the component alone decides.
        return stack != null && stack.has(ModDataComponents.PIERCING_WEAPON.get());
    }

    public static boolean isKineticWeapon(ItemStack stack) {
        return stack != null && stack.has(ModDataComponents.KINETIC_WEAPON.get());
    }

    public static KineticWeapon kineticWeapon(ItemStack stack) {
        return stack == null ? null : stack.get(ModDataComponents.KINETIC_WEAPON.get());
    }

    public static AttackRange attackRangeWith(LivingEntity source, ItemStack stack) {
        AttackRange declared = PortItems.attackRange(stack);
        // A range declared for the stack wins; otherwise the source's default applies.
        return declared != null ? declared : AttackRange.defaultFor(source);
    }

    public static boolean isWithinAttackRange(LivingEntity source, ItemStack stack, AABB target, double partialTicks) {
        return attackRangeWith(source, stack).isInRange(source, target, partialTicks);
    }

    public static PiercingWeapon piercingWeapon(ItemStack stack) {
        return stack == null ? null : stack.get(ModDataComponents.PIERCING_WEAPON.get());
    }

    /**
     * The stack's ATTRIBUTE_MODIFIERS component; a missing or empty component falls back to the
     * item's default modifiers.
     */
    public static ItemAttributeModifiers modifiers(ItemStack stack) {
        // A null stack throws here, and an explicitly empty component is treated like a missing
        // one, yielding the item's defaults.
        ItemAttributeModifiers component = stack.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        return component.modifiers().isEmpty() ? stack.getItem().getDefaultAttributeModifiers() : component;
    }

    /**
     * Folds the entries for one attribute and slot over a base value, in entry order. The caller
     * supplies an already merged component (see {@link #modifiers}).
     */
    public static double compute(ItemAttributeModifiers modifiers,
                                 Holder<Attribute> target,
                                 double baseValue,
                                 EquipmentSlot slotType) {
        double value = baseValue;
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            // Entries for other slots or attributes are skipped, and attributes are matched by
            // Holder reference.
            if (!entry.slot().test(slotType) || entry.attribute() != target) continue;
            double amount = entry.modifier().amount();
            value += switch (entry.modifier().operation()) {
                case ADD_VALUE -> amount;
                // Base multipliers scale the original base and total multipliers scale the running
                // value, so entry order matters. For example, base 1 with ADD_VALUE 2,
                // ADD_MULTIPLIED_BASE 0.5 and ADD_MULTIPLIED_TOTAL 0.1 gives 3, then 3.5, then
                // 3.85; putting the total multiplier first gives 1.1, 3.1, 3.6.
                case ADD_MULTIPLIED_BASE -> amount * baseValue;
                case ADD_MULTIPLIED_TOTAL -> amount * value;
            };
        }
        return value;
    }

    static AttributeModifier.Operation unused() {
        return AttributeModifier.Operation.ADD_VALUE;
    }
}
