// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.phys;

/** A 2D vector (an entity's pitch and yaw). */
public record Vec2(float x, float y) {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
}
