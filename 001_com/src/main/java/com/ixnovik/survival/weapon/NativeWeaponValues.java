/*
 * Plain record of a weapon's attack numbers, durability, optional component values and optional
 * snapshot; it performs no validation or derivation of its own.
 */
package com.ixnovik.survival.weapon;

import java.util.Optional;

public record NativeWeaponValues(
        double attackDamage,
        double attackSpeed,
        double attackKnockback,
        int maxDurability,
        int remainingDurability,
        Optional<WeaponComponentValues> weapon,
        Optional<PiercingComponentValues> piercing,
        Optional<KineticComponentValues> kinetic,
        Optional<NativeStatSnapshot> auditedExternalSnapshot
) {
    /**
     * Each nested record holds one optional component's values, so a component is present or
     * absent as a whole rather than field by field.
     */
    public record WeaponComponentValues(
            int itemDamagePerAttack,
            float disableBlockingForSeconds
    ) {}

    public record PiercingComponentValues(boolean dealsKnockback, boolean dismounts) {}

    public record KineticComponentValues(
            int contactCooldownTicks,
            int delayTicks,
            float forwardMovement,
            float damageMultiplier
    ) {}
}
