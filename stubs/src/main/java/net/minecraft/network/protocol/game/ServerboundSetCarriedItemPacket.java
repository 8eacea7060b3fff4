// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A client's selected hotbar slot, sent when it changes. */
public record ServerboundSetCarriedItemPacket(int slot) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleSetCarriedItem(this);
    }
}
