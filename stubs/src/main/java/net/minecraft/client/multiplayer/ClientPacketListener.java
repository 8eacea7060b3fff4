// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.GameType;

import org.jspecify.annotations.Nullable;

/**
 * The client end of the connection: handles what comes through it, keeps the packets handed to it and hands them to
 * the integrated server; payloads go with what Fabric's client networking sends.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Connection connection;
    private final @Nullable RegistryAccess registryAccess;
    private final List<Packet<?>> sent = new ArrayList<>();
    private final SessionSearchTrees searchTrees = new SessionSearchTrees();
    private final ClientWaypointManager waypointManager = new ClientWaypointManager();
    private FeatureFlagSet enabledFeatures = FeatureFlags.DEFAULT_FLAGS;

    public ClientPacketListener(Connection connection, @Nullable RegistryAccess registryAccess) {
        this.connection = connection;
        this.registryAccess = registryAccess;
        connection.setupInboundProtocol(this);
    }

    public Connection getConnection() {
        return connection;
    }

    /** The server placed this client's player: a new client level of its dimension, in it the local player with the player's id
     *  and UUID, and a game mode of the player's; then Fabric's JOIN fires. */
    @Override
    public void handleLogin(net.minecraft.network.protocol.game.ClientboundLoginPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(packet.dimension());
        LocalPlayer player = new LocalPlayer(minecraft, level, this);
        player.setId(packet.playerId());
        player.setUUID(packet.playerUuid());
        level.addEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.gameMode = new MultiPlayerGameMode(packet.gameType());
        minecraft.gameMode.setLocalMode(packet.gameType());
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, ClientPlayNetworking::send, minecraft);
    }

    /** A change in the game: a new game mode of the player goes to the client's game mode. */
    @Override
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (packet.getEvent() == ClientboundGameEventPacket.CHANGE_GAME_MODE && minecraft.gameMode != null) {
            minecraft.gameMode.setLocalMode(GameType.byId((int) packet.getParam()));
        }
    }

    /** The server's time: the client level takes its game time and day time. */
    @Override
    public void handleSetTime(net.minecraft.network.protocol.game.ClientboundSetTimePacket packet) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        level.setGameTime(packet.gameTime());
        level.setDayTime(packet.dayTime());
    }

    /** The server's health, food level and saturation of this client's player: the local player takes them. */
    @Override
    public void handleSetHealth(net.minecraft.network.protocol.game.ClientboundSetHealthPacket packet) {
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        player.setHealth(packet.health());
        player.getFoodData().setFoodLevel(packet.food());
        player.getFoodData().setSaturation(packet.saturation());
    }

    /** An entity's attributes: the living entity with that id in the client's level takes each one's base value and modifiers. */
    @Override
    public void handleUpdateAttributes(net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket packet) {
        var level = Minecraft.getInstance().level;
        if (level == null || !(level.getEntity(packet.entityId()) instanceof LivingEntity living)) return;
        for (var snapshot : packet.attributes()) {
            var instance = living.getAttribute(snapshot.attribute());
            instance.setBaseValue(snapshot.base());
            List.copyOf(instance.getModifiers()).forEach(modifier -> instance.removeModifier(modifier.id()));
            snapshot.modifiers().forEach(instance::addTransientModifier);
        }
    }

    /** The server's selected hotbar slot of this client's player: the local player's inventory selects it. */
    @Override
    public void handleSetHeldSlot(net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket packet) {
        var player = Minecraft.getInstance().player;
        if (player != null) player.getInventory().setSelectedSlot(packet.slot());
    }

    /** An entity's effect: the living entity with that id in the client's level has it now (its own copy, no hooks asked). */
    @Override
    public void handleUpdateMobEffect(net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket packet) {
        var level = Minecraft.getInstance().level;
        if (level == null || !(level.getEntity(packet.entityId()) instanceof LivingEntity living)) return;
        living.getActiveEffectsMap().put(packet.effect().getEffect(), new net.minecraft.world.effect.MobEffectInstance(packet.effect()));
    }

    /** An entity lost an effect: the living entity with that id in the client's level loses it. */
    @Override
    public void handleRemoveMobEffect(net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket packet) {
        var level = Minecraft.getInstance().level;
        if (level != null && level.getEntity(packet.entityId()) instanceof LivingEntity living) living.removeEffectNoUpdate(packet.effect());
    }

    /** A mod payload from the server: Fabric's client networking hands it to the receiver of its type. */
    @Override
    public void handleCustomPayload(net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket packet) {
        ClientPlayNetworking.receive(packet.payload(), new ClientPlayNetworking.Context() {
            @Override
            public Minecraft client() {
                return Minecraft.getInstance();
            }

            @Override
            public LocalPlayer player() {
                return Minecraft.getInstance().player;
            }
        });
    }

    /** The connection closed: Fabric's DISCONNECT fires, then the client leaves its level (no player, level or game mode). */
    @Override
    public void onDisconnect(DisconnectionDetails details) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, minecraft);
        minecraft.gameMode = null;
        minecraft.player = null;
        minecraft.level = null;
    }

    /** The server told this client an entity died: its own player's death opens the death screen. */
    @Override
    public void handlePlayerCombatKill(net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && minecraft.player != null && minecraft.level.getEntity(packet.playerId()) == minecraft.player) {
            minecraft.setScreen(new net.minecraft.client.gui.screens.DeathScreen(packet.message(),
                    minecraft.level.getLevelData().isHardcore(), minecraft.player));
        }
    }

    /** An entity's animation: a living entity swings the main (0) or off hand (3); the others are not shown here. */
    @Override
    public void handleAnimate(net.minecraft.network.protocol.game.ClientboundAnimatePacket packet) {
        var level = Minecraft.getInstance().level;
        if (level == null || !(level.getEntity(packet.id()) instanceof LivingEntity living)) return;
        if (packet.action() == 0) {
            living.swing(InteractionHand.MAIN_HAND);
        } else if (packet.action() == 3) {
            living.swing(InteractionHand.OFF_HAND);
        }
    }

    /** The server respawned this client's player: a new local player object takes the old one's place and id in the client level. */
    @Override
    public void handleRespawn(net.minecraft.network.protocol.game.ClientboundRespawnPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer oldPlayer = minecraft.player;
        LocalPlayer newPlayer = new LocalPlayer(minecraft, minecraft.level, this);
        if (oldPlayer != null) {
            newPlayer.setId(oldPlayer.getId());
            newPlayer.setUUID(oldPlayer.getUUID());
        }
        if (minecraft.level != null) minecraft.level.addEntity(newPlayer);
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

    /** Sends a packet to the server; the integrated server handles it at once with its player of this client's player. */
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        sent.add(packet);
        var player = serverPlayer();
        if (player != null) ((Packet<ServerGamePacketListener>) packet).handle(player.connection);
    }

    /** The integrated server's player of this client's player, where there is one (what arrives from here is its). */
    public net.minecraft.server.level.@Nullable ServerPlayer serverPlayer() {
        var minecraft = Minecraft.getInstance();
        var server = minecraft.getSingleplayerServer();
        return server == null || minecraft.player == null ? null : server.getPlayerList().getPlayer(minecraft.player.getUUID());
    }

    /** The server opened a menu: the screen registered for its type opens with the packet's title. */
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.getType(), Minecraft.getInstance(), packet.getContainerId(), packet.getTitle());
    }

    /** The server sent all of a container: its menu here (the player's inventory menu for id 0) takes it. */
    @Override
    public void handleContainerContent(net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket packet) {
        var menu = menu(packet.containerId());
        if (menu != null) menu.initializeContents(packet.stateId(), packet.items(), packet.carriedItem());
    }

    /** The server sent one slot of a container: its menu here takes it. */
    @Override
    public void handleContainerSetSlot(net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket packet) {
        var menu = menu(packet.containerId());
        if (menu != null) menu.setItem(packet.slot(), packet.stateId(), packet.itemStack());
    }

    /** The server sent one data slot of a container: its menu here takes it. */
    @Override
    public void handleContainerSetData(net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket packet) {
        var menu = menu(packet.containerId());
        if (menu != null) menu.setData(packet.id(), packet.value());
    }

    /** The server sent the carried stack: the open menu here carries it. */
    @Override
    public void handleSetCursorItem(net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket packet) {
        var player = Minecraft.getInstance().player;
        if (player != null) player.containerMenu.setCarried(packet.contents());
    }

    /** The server closed the open menu: the local player puts it away and its screen closes. */
    @Override
    public void handleContainerClose(net.minecraft.network.protocol.game.ClientboundContainerClosePacket packet) {
        var player = Minecraft.getInstance().player;
        if (player != null) player.clientSideCloseContainer();
    }

    /** The local player's menu of the container id: its inventory menu for 0, else its open one if it has that id. */
    private net.minecraft.world.inventory.@Nullable AbstractContainerMenu menu(int containerId) {
        var player = Minecraft.getInstance().player;
        if (player == null) return null;
        if (containerId == 0) return player.inventoryMenu;
        return player.containerMenu.containerId == containerId ? player.containerMenu : null;
    }

    /** Sends a payload to the server (the NeoForge API's form): with what Fabric's client networking sends. */
    public void send(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
    }

}
