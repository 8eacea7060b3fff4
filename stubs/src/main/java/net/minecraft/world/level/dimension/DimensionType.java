// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.dimension;

/** A dimension's kind: whether its time is fixed. */
public record DimensionType(boolean hasFixedTime) {
    public static final DimensionType DEFAULT = new DimensionType(false);
}
