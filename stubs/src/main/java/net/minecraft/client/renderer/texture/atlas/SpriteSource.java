// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.texture.atlas;

public interface SpriteSource {
}
