// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.resources.model;

import org.joml.Vector3fc;

public interface ModelBaker {
    Interner interner();

    /** Shares equal vectors between quads. */
    interface Interner {
        Vector3fc vector(Vector3fc vector);
    }
}
