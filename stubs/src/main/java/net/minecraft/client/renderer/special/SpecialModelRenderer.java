// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.special;

public interface SpecialModelRenderer<T> {
    /** A special renderer as read, before baking. */
    interface Unbaked {
    }
}
