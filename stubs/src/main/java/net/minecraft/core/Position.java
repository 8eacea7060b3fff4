// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core;

/** A point in space (added by the world stand-in, issue 9, for Vec3 and BlockPos.containing). */
public interface Position {
    double x();

    double y();

    double z();
}
