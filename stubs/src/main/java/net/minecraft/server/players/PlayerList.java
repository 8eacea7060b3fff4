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

    /** Connects a joining player: gives it its packet listener, tells its client (the login), lists it, puts it into its level
     *  and sends its client its level's time and its inventory; Fabric then fires SYNC_DATA_PACK_CONTENTS (joined). */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundLoginPacket(player.getId(), player.getUUID(),
                player.level() == null ? net.minecraft.world.level.Level.OVERWORLD : player.level().dimension(), player.gameMode()));
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        if (player.level() != null) {
            player.level().addFreshEntity(player);
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTimePacket(player.level().getGameTime(),
                    player.level().getOverworldClockTime()));
        }
        player.initInventoryMenu();
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.invoker().onSyncDataPackContents(player, true);
    }

    /**
     * Respawns a player as a new player object where findRespawnPositionAndUseSpawnBlock says: the old one leaves
     * the list and its level, the new one takes over its connection, data (restoreFrom) and id, its client is told (and
     * sent its inventory and selected hotbar slot), and it is listed and put into the level; Fabric fires AFTER_RESPAWN at the end.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        players.remove(player);
        player.level().removeEntity(player.getId(), reason);
        var transition = player.findRespawnPositionAndUseSpawnBlock(!keepAllPlayerData,
                net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING);
        var newPlayer = new ServerPlayer(server, transition.newLevel(), player.getGameProfile(), player.clientInformation());
        newPlayer.connection = player.connection;
        newPlayer.restoreFrom(player, keepAllPlayerData);
        newPlayer.setId(player.getId());
        newPlayer.setPos(transition.position());
        newPlayer.setYRot(transition.yRot());
        newPlayer.setXRot(transition.xRot());
        newPlayer.connection.send(new net.minecraft.network.protocol.game.ClientboundRespawnPacket());
        newPlayer.initInventoryMenu();
        newPlayer.connection.send(new net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket(newPlayer.getInventory().getSelectedSlot()));
        transition.newLevel().addFreshEntity(newPlayer);
        players.add(newPlayer);
        playersByUUID.put(newPlayer.getUUID(), newPlayer);
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, newPlayer, keepAllPlayerData);
        return newPlayer;
    }

    /** Takes a leaving player off the list and out of its level. */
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

    // b7_skills (CharacterLoadProvenance, through NeoFab's Bruecke.playerIo): the players' saved data, read by name.
    private final PlayerDataStorage playerDataStorage = new PlayerDataStorage();
}
