// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import net.minecraft.network.protocol.Packet;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A connection to one client; here it keeps what was sent through it. As the integrated server's memory
 * connection, the listener its client set up on it handles each packet sent through it at once.
 */
public class Connection {
    private Channel channel;
    private final List<Packet<?>> sent = new ArrayList<>();
    private boolean connected = true;
    private PacketListener packetListener;

    public Connection() {
    }

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public Channel channel() {
        return channel;
    }

    public void send(Packet<?> packet) {
        if (!connected) return;
        sent.add(packet);
        if (packetListener != null) handle(packet, packetListener);
    }

    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> void handle(Packet<T> packet, PacketListener listener) {
        packet.handle((T) listener);
    }

    /** The listener that handles what comes through the connection (the game's also takes the protocol). */
    public void setupInboundProtocol(PacketListener listener) {
        this.packetListener = listener;
    }

    public List<Packet<?>> sentPackets() {
        return sent;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isMemoryConnection() {
        return channel == null;
    }

    public SocketAddress getRemoteAddress() {
        return channel == null ? null : channel.remoteAddress();
    }

    /** Closes the connection; its listener (the client's, on the memory connection) is told. */
    public void disconnect(net.minecraft.network.chat.Component reason) {
        connected = false;
        if (packetListener != null) packetListener.onDisconnect(new DisconnectionDetails(reason));
    }
}
