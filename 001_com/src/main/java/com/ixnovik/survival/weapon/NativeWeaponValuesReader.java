/*
 * Gathers an item stack's vanilla combat values into one NativeWeaponValues record: main-hand
 * attribute totals, durability, the optional weapon, piercing and kinetic components, and,
 * depending on the definition's policy, its stored native stats. Everything is read from the
 * stack's components at call time, and the stack is only queried.
 */
package com.ixnovik.survival.weapon;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.item.component.Weapon;

public final class NativeWeaponValuesReader {
    private NativeWeaponValuesReader() {}

    /**
     * Each optional component becomes Optional.empty() when the stack lacks it, so callers can
     * tell a missing component from one holding zero values.
     */
    public static NativeWeaponValues read(ItemStack stack, WeaponDefinition definition) {
        ItemAttributeModifiers modifiers = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // Each total starts from a fixed base and applies only modifiers bound to the main hand
        // slot; a stack without an attribute modifiers component falls back to the empty set and
        // yields exactly 1.0 damage, 4.0 speed and 0.0 knockback.
        double damage = modifiers.compute(Attributes.ATTACK_DAMAGE, 1.0D, EquipmentSlot.MAINHAND);
        double speed = modifiers.compute(Attributes.ATTACK_SPEED, 4.0D, EquipmentSlot.MAINHAND);
        double knockback = modifiers.compute(Attributes.ATTACK_KNOCKBACK, 0.0D, EquipmentSlot.MAINHAND);
        int maxDurability = stack.getMaxDamage();
        // Unbreakable stacks (max damage 0 or less) report 0 remaining; otherwise max 250 with
        // damage 40 gives 210, and damage past the maximum clamps to 0.
        int remaining = maxDurability <= 0 ? 0 : Math.max(0, maxDurability - stack.getDamageValue());
        Weapon weapon = stack.get(DataComponents.WEAPON);
        PiercingWeapon piercing = stack.get(DataComponents.PIERCING_WEAPON);
        KineticWeapon kinetic = stack.get(DataComponents.KINETIC_WEAPON);
        // The native stats snapshot is filled only under RESOURCE_SNAPSHOT_READ_ONLY; every other
        // policy leaves it empty.
        java.util.Optional nativeGunSnapshot = definition.nativeValuePolicy()
            == NativeValuePolicy.RESOURCE_SNAPSHOT_READ_ONLY
            ? java.util.Optional.of(definition.nativeStats())
            : java.util.Optional.empty();
        return new NativeWeaponValues(
            damage,
            speed,
            knockback,
            maxDurability,
            remaining,
            weapon == null
                ? java.util.Optional.empty()
                : java.util.Optional.of(new NativeWeaponValues.WeaponComponentValues(
                    weapon.itemDamagePerAttack(),
                    weapon.disableBlockingForSeconds()
                )),
            piercing == null
                ? java.util.Optional.empty()
                : java.util.Optional.of(new NativeWeaponValues.PiercingComponentValues(
                    piercing.dealsKnockback(),
                    piercing.dismounts()
                )),
            kinetic == null
                ? java.util.Optional.empty()
                : java.util.Optional.of(new NativeWeaponValues.KineticComponentValues(
                    kinetic.contactCooldownTicks(),
                    kinetic.delayTicks(),
                    kinetic.forwardMovement(),
                    kinetic.damageMultiplier()
                )),
            nativeGunSnapshot
        );
    }
}
