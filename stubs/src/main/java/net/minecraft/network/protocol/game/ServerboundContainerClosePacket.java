// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Sent by a client when its player closed the screen of an open menu. */
public record ServerboundContainerClosePacket(int containerId) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleContainerClose(this);
    }
}
