// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Sent by a client at the end of each of its ticks. */
public final class ServerboundClientTickEndPacket implements Packet<ServerGamePacketListener> {
    public static final ServerboundClientTickEndPacket INSTANCE = new ServerboundClientTickEndPacket();

    private ServerboundClientTickEndPacket() {
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleClientTickEnd(this);
    }
}
