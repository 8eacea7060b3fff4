// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.port;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** The older port's piercing weapon component. */
public record PiercingWeapon(boolean dealsKnockback, boolean dismounts) {
    public boolean canHitEntity(ServerPlayer attacker, Entity target) {
        return target != attacker;
    }

    /** The port plays no sound of its own. */
    public void makeSound(ServerPlayer attacker) {
    }
}
