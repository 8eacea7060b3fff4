// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

import org.jspecify.annotations.Nullable;

/** The client end of the connection: keeps the packets handed to it; nothing is sent. */
public class ClientPacketListener {
    private final Connection connection;
    private final @Nullable RegistryAccess registryAccess;
    private final List<Packet<?>> sent = new ArrayList<>();
    private final List<CustomPacketPayload> sentPayloads = new ArrayList<>();
    private final SessionSearchTrees searchTrees = new SessionSearchTrees();
    private final ClientWaypointManager waypointManager = new ClientWaypointManager();
    private FeatureFlagSet enabledFeatures = FeatureFlags.DEFAULT_FLAGS;

    public ClientPacketListener(Connection connection, @Nullable RegistryAccess registryAccess) {
        this.connection = connection;
        this.registryAccess = registryAccess;
    }

    public Connection getConnection() {
        return connection;
    }

    /** The server told this client an entity (its player) died; the stand-in opens no death screen. */
    public void handlePlayerCombatKill(net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket packet) {
    }

    /** The server respawned this client's player: a new local player object takes the old one's place and id. */
    public void handleRespawn(net.minecraft.network.protocol.game.ClientboundRespawnPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer oldPlayer = minecraft.player;
        LocalPlayer newPlayer = new LocalPlayer(minecraft, minecraft.level, this);
        if (oldPlayer != null) {
            newPlayer.setId(oldPlayer.getId());
            newPlayer.setUUID(oldPlayer.getUUID());
        }
        minecraft.player = newPlayer;
    }

    public @Nullable RegistryAccess registryAccess() {
        return registryAccess;
    }

    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }

    public SessionSearchTrees searchTrees() {
        return searchTrees;
    }

    public ClientWaypointManager getWaypointManager() {
        return waypointManager;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** Sends a payload to the server (the NeoForge API's form); the stand-in keeps it. */
    public void send(CustomPacketPayload payload) {
        sentPayloads.add(payload);
    }

}
