// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.resources.model.sprite;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/** The textures a model names, by slot. */
public class TextureSlots {
    private final Map<String, Material> resolved;

    public TextureSlots(Map<String, Material> resolved) {
        this.resolved = Map.copyOf(resolved);
    }

}
