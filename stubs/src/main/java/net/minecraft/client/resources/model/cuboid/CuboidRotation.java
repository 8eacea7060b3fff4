// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.resources.model.cuboid;

import org.joml.Vector3fc;

/** The rotation of a cuboid around an origin. */
public record CuboidRotation(Vector3fc origin, float angle, boolean rescale) {
}
