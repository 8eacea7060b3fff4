// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server side of one player's connection. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private final CommonListenerCookie cookie;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.cookie = cookie;
    }

    public Connection getConnection() {
        return connection;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public CommonListenerCookie cookie() {
        return cookie;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    public void handleClientCommand(ServerboundClientCommandPacket packet) {
    }

    public void handleClientTickEnd(ServerboundClientTickEndPacket packet) {
    }
}
