// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.resources.model.cuboid;

import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public record CuboidFace(@Nullable Direction cullForDirection, int tintIndex, String texture, @Nullable UVs uvs) {
    /** Texture coordinates of a face. */
    public record UVs(float minU, float minV, float maxU, float maxV) {
    }
}
