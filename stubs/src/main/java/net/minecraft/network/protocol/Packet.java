// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message sent over a connection to a listener of type T. */
public interface Packet<T extends PacketListener> {
    /** The receiving side's listener handles it; a packet whose handling the stand-in does not have goes nowhere. */
    default void handle(T listener) {
    }
}
