// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

/** An entity that can be put on a lead. */
public interface Leashable {
    default boolean isLeashed() {
        return false;
    }

    default boolean mayBeLeashed() {
        return false;
    }
}
