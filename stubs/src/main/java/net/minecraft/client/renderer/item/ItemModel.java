// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.item;

public interface ItemModel {
    /** An item model as read, before baking. */
    interface Unbaked {
    }
}
