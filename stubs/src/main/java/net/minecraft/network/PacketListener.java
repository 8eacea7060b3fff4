// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network;

/** Handles the packets of one side of a connection. */
public interface PacketListener {
    /** The connection closed; the stand-in's server side does nothing then. */
    default void onDisconnect(DisconnectionDetails details) {
    }
}
