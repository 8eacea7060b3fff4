// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.item.properties.select;

public interface SelectItemModelProperty<T> {
    /** A kind of select property, with the kind of value it selects on. */
    record Type<P extends SelectItemModelProperty<T>, T>(Object codec) {
    }
}
