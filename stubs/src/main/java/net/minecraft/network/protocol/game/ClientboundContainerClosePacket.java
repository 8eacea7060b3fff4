// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells a client the server closed the menu of that container id. */
public record ClientboundContainerClosePacket(int containerId) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerClose(this);
    }
}
