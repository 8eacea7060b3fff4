package com.ixnovik.survival.client;

import de.calsator.neofab.NeoFabKlient;

import java.util.Objects;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;

/** The client start as the launcher runs it (NeoFab's client entry point), once per test run. */
public final class ClientStart {
    private static boolean started;

    private ClientStart() {
    }

    /** The started client with a player in a level. */
    public static synchronized Minecraft client() {
        if (!started) {
            started = true;
            // The game has its vanilla items registered before any mod starts (the registries' bootstrap registers them).
            Objects.requireNonNull(BuiltInRegistries.ITEM);
            new NeoFabKlient().onInitializeClient();
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            client.level = new ClientLevel(Level.OVERWORLD);
            client.player = new LocalPlayer(client, client.level, new ClientPacketListener(new Connection(), null));
        }
        return client;
    }

    /** Opens the screen as the game does (with Fabric's screen callbacks), draws it once and closes it. */
    public static void openDrawClose(Screen screen) {
        Minecraft client = client();
        client.setScreen(screen);
        var graphics = new GuiGraphicsExtractor(client, new GuiRenderState(), screen.width, screen.height);
        ScreenEvents.beforeExtract(screen).invoker().beforeExtract(screen, graphics, 10, 10, 0F);
        screen.extractRenderState(graphics, 10, 10, 0F);
        ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, 10, 10, 0F);
        screen.onClose();
        ScreenEvents.remove(screen).invoker().onRemove(screen);
        client.setScreen(null);
    }
}
