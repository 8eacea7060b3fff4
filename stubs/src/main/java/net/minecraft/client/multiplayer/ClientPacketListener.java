// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

import org.jspecify.annotations.Nullable;

/** The client end of the connection: keeps the packets handed to it; nothing is sent. */
public class ClientPacketListener {
    private final Connection connection;
    private final @Nullable RegistryAccess registryAccess;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ClientPacketListener(Connection connection, @Nullable RegistryAccess registryAccess) {
        this.connection = connection;
        this.registryAccess = registryAccess;
    }

    public Connection getConnection() {
        return connection;
    }

    public @Nullable RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    public List<Packet<?>> sentPackets() {
        return sent;
    }
}
