// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

/** Something that can hold an item being looked at (an entity or a display). */
public interface ItemOwner {
    default LivingEntity asLivingEntity() {
        return null;
    }
}
