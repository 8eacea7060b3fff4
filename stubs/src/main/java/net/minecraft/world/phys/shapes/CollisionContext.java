// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.phys.shapes;

/** Who a collision shape is asked for. */
public interface CollisionContext {
    static CollisionContext empty() {
        return new CollisionContext() { };
    }
}
