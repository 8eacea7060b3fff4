package com.ixnovik.survival.client;

import de.calsator.neofab.NeoFabKlient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

/** The client start as the launcher runs it (NeoFab's client entry point), once per test run. */
final class ClientStart {
    private static boolean started;

    private ClientStart() {
    }

    /** The started client with a player in a level. */
    static synchronized Minecraft client() {
        if (!started) {
            started = true;
            new NeoFabKlient().onInitializeClient();
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            client.level = new ClientLevel(Level.OVERWORLD);
            client.player = new LocalPlayer(client, client.level, null);
        }
        return client;
    }
}
