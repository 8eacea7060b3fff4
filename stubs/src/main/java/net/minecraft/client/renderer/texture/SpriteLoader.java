// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class SpriteLoader {
    /** The sprites one atlas load prepared. */
    public record Preparations(int width, int height, int mipLevel, @Nullable TextureAtlasSprite missing,
            Map<Identifier, TextureAtlasSprite> regions) {
    }
}
