// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message sent over a connection to a listener of type T. */
public interface Packet<T extends PacketListener> {
    /** The receiving end's listener handles the packet; one that no receiving end of the stand-in handles does nothing. */
    default void handle(T listener) {
    }
}
