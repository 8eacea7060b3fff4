package com.ixnovik.survival;

import com.mojang.authlib.GameProfile;

import de.calsator.neofab.Bus;
import de.calsator.neofab.NeoFab;

import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.launch.knot.Datenpakete;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/**
 * The program as the start runs it: NeoFab starts once per test run and constructs both mods,
 * the data packs load at each server start, and a server with one level starts through Fabric's callbacks. Players
 * join the same way; events go where NeoFab posts them.
 */
public final class Programm {
    private static boolean gestartet;
    /** The server that runs now; as in the game, a new one starts only after it stopped. */
    private static Programm laufend;

    /** The client's own server, as the start plays it. */
    public final MinecraftServer server = new IntegratedServer(weltOrdner(), 0L, null);
    public final ServerLevel level;

    public Programm() {
        this(server -> new ServerLevel(server, Level.OVERWORLD));
    }

    /** A world whose overworld the test makes (for instance one that answers a ray the stand-in cannot trace). */
    public Programm(java.util.function.Function<MinecraftServer, ServerLevel> welt) {
        starten();
        if (laufend != null) laufend.stoppen();
        laufend = this;
        // As in the game, each world start loads the data packs anew.
        Datenpakete.laden(server);
        level = welt.apply(server);
        server.addLevel(level);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    private static java.nio.file.Path weltOrdner() {
        try {
            var ordner = java.nio.file.Files.createTempDirectory("b7-welt");
            ordner.toFile().deleteOnExit();
            return ordner;
        } catch (java.io.IOException fehler) {
            throw new java.io.UncheckedIOException(fehler);
        }
    }

    private static synchronized void starten() {
        if (gestartet) return;
        gestartet = true;
        NeoFab.start();
    }

    public ServerPlayer beitreten(String name) {
        var profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
        var player = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        // A player who was here before gets the record saved when it left.
        server.getPlayerList().getPlayerIo().load(player);
        // Where the test started the client, the player joins from it, as on the integrated server's own client.
        var klient = Minecraft.getInstance().getConnection();
        server.getPlayerList().placeNewPlayer(klient != null ? klient.getConnection() : new Connection(), player,
                CommonListenerCookie.createInitial(profile, false));
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(player, payload), server);
        return player;
    }

    /** The player leaves (its client disconnects first) through Fabric's callbacks; as the game does, its record is
     *  saved, then it leaves its level. */
    public void verlassen(ServerPlayer player) {
        player.connection.getConnection().disconnect(Component.empty());
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        server.getPlayerList().getPlayerIo().save(player);
        server.getPlayerList().remove(player);
    }

    /** The player dies (its die, with the death hook NeoFab puts there) and, as its client asks, comes back through the
     *  game's respawn as a new player object. */
    public ServerPlayer sterbenUndWiederkommen(ServerPlayer alt) {
        alt.setHealth(0.0F);
        alt.die(alt.damageSources().generic());
        alt.connection.handleClientCommand(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
        return alt.connection.player;
    }

    public void ticks(int anzahl) {
        for (int i = 0; i < anzahl; i++) server.tickServer(() -> true);
    }

    /** The player's client asks to use the item in the hand (the server's handleUseItem). */
    public static void benutzen(ServerPlayer player, InteractionHand hand) {
        player.connection.handleUseItem(new ServerboundUseItemPacket(hand, 0, player.getYRot(), player.getXRot()));
    }

    /** The player's client lets go of the item in use (the server's handlePlayerAction). */
    public static void loslassen(ServerPlayer player) {
        player.connection.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM,
                BlockPos.ZERO, Direction.DOWN, 0));
    }

    /** The player uses the item in the hand up (eats, drinks, reads it): the use, then ticks until it completes. */
    public void aufbrauchen(ServerPlayer player, InteractionHand hand) {
        benutzen(player, hand);
        while (player.isUsingItem()) ticks(1);
    }

    public static <E extends Event> E post(E event) {
        return Bus.GLOBAL.post(event);
    }

    public void stoppen() {
        if (laufend == this) laufend = null;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
}
