// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells a client its player was respawned (a new player object on the client). */
public record ClientboundRespawnPacket() implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRespawn(this);
    }
}
