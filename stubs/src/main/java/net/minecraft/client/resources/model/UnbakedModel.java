// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.geometry.UnbakedGeometry;

import org.jspecify.annotations.Nullable;

public interface UnbakedModel {
    default @Nullable UnbakedGeometry geometry() {
        return null;
    }
}
