// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.players;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.PlayerDataStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The players on a server, in joining order. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Connects a joining player: gives it its packet listener, lists it and puts it into its level. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        if (player.level() != null) player.level().addFreshEntity(player);
    }

    /** Takes a leaving player off the list and out of its level. */
    /**
     * Respawns a player where findRespawnPositionAndUseSpawnBlock says, with full health; the
     * stand-in keeps the player object (the game makes a new one).
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, net.minecraft.world.entity.Entity.RemovalReason reason) {
        var transition = player.findRespawnPositionAndUseSpawnBlock(!keepAllPlayerData,
                net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING);
        player.setPos(transition.position());
        player.setHealth(player.getMaxHealth());
        return player;
    }

    public void remove(ServerPlayer player) {
        player.disconnect();
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
        if (player.level() != null) player.level().removeEntity(player.getId(), Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public int getPlayerCount() {
        return players.size();
    }

    public PlayerDataStorage getPlayerIo() {
        return server == null ? null : playerDataStorage;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) player.sendSystemMessage(message);
    }

    // b7_skills (CharacterLoadProvenance, through NeoFab's Bruecke2.playerIo): the players' saved data, read by name.
    private final PlayerDataStorage playerDataStorage = new PlayerDataStorage();
}
