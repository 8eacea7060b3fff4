// Stand-in for the game's integrated server (host), not its code: one short session told through Fabric's callbacks.
package net.fabricmc.loader.impl.launch.knot;

import com.mojang.authlib.GameProfile;

import java.io.PrintStream;
import java.util.TreeMap;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.level.Level;

/**
 * One short session: the server starts, a player joins, some ticks pass, the player leaves and the
 * server stops. Each step calls the invoker of the Fabric event the game would fire there, so
 * whatever the mods hooked in runs; then it prints what the program left in the game.
 */
final class Sitzung {
    static final int TICKS = 20;

    private Sitzung() {
    }

    static void spielen(PrintStream out) {
        var server = new IntegratedServer(java.nio.file.Path.of("world"), 0L, null);
        var level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);

        schritt(out, "data packs loaded: " + Datenpakete.laden(server) + ", tags bound: " + Datenpakete.tags + ", recipes: " + Datenpakete.rezepte + ", reload listeners: "
                + net.fabricmc.fabric.api.resource.v1.ResourceLoader.get(net.minecraft.server.packs.PackType.SERVER_DATA).listeners().size());
        schritt(out, "server starting");
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        schritt(out, "server started");
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        var profile = new GameProfile(UUID.nameUUIDFromBytes("Spieler".getBytes()), "Spieler");
        var player = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        schritt(out, "player " + profile.name() + " joins");
        beitreten(server, player);

        schritt(out, TICKS + " ticks");
        for (int i = 0; i < TICKS; i++) server.tickServer(() -> true);

        schritt(out, "player " + profile.name() + " leaves (record saved)");
        verlassen(server, player);
        // The same player joins again: a new player object, loaded from the saved record.
        var again = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        schritt(out, "player " + profile.name() + " joins again (record loaded: "
                + server.getPlayerList().getPlayerIo().load(again) + ", attachments: " + again.attachmentTable().size() + ")");
        beitreten(server, again);
        schritt(out, "player " + profile.name() + " leaves");
        verlassen(server, again);

        schritt(out, "server stopping");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        schritt(out, "server stopped");
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);

        out.println("  payloads sent to the player: " + ServerPlayNetworking.sent().size());
        out.println("  what each namespace registered in the game's registries:");
        var registered = new TreeMap<String, TreeMap<String, Integer>>();
        for (var registry : BuiltInRegistries.REGISTRY.entrySet()) {
            for (var entry : registry.getValue().entrySet()) {
                registered.computeIfAbsent(entry.getKey().identifier().getNamespace(), n -> new TreeMap<>())
                        .merge(registry.getKey().identifier().getPath(), 1, Integer::sum);
            }
        }
        registered.forEach((namespace, counts) -> out.println("    " + namespace + ": " + counts));
        out.println("  payload types: to clients " + PayloadTypeRegistry.playS2C().types()
                + ", to the server " + PayloadTypeRegistry.playC2S().types());
    }

    /** The integrated server's own client joins with the player: its connection on the server's registries, whose
     *  login gives it its player; the player list puts the player into its level. */
    private static void beitreten(MinecraftServer server, ServerPlayer player) {
        var client = new ClientPacketListener(new Connection(), server.registryAccess());
        server.getPlayerList().placeNewPlayer(client.getConnection(), player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(player, payload), server);
    }

    /** The player leaves: its client disconnects, and as the game's player data storage does, its record is saved,
     *  then it leaves its level. */
    private static void verlassen(MinecraftServer server, ServerPlayer player) {
        player.connection.getConnection().disconnect(net.minecraft.network.chat.Component.empty());
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        server.getPlayerList().getPlayerIo().save(player);
        server.getPlayerList().remove(player);
    }

    private static void schritt(PrintStream out, String was) {
        out.println("  - " + was);
    }
}
