// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core;

/** What owns registered holders (a registry's lookup). */
public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> other) {
        return other == this;
    }
}
