// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.Entity;

public record PiercingWeapon(boolean dealsKnockback, boolean dismounts) {
    public void makeSound(Entity entity) {
    }

    public static boolean canHitEntity(Entity attacker, Entity target) {
        return false;
    }
}
