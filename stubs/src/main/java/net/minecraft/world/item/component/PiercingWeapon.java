// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.component;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public record PiercingWeapon(boolean dealsKnockback, boolean dismounts) {
    public void makeSound(Entity entity) {
    }

    /** The weapon's stab; the stand-in traces no entities along its reach, so the attacker only swings. */
    public void attack(LivingEntity attacker, EquipmentSlot slot) {
        attacker.swing(InteractionHand.MAIN_HAND, false);
    }

    public static boolean canHitEntity(Entity attacker, Entity target) {
        return false;
    }
}
