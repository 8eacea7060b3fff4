package de.calsator.neofab.neoforge.server;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.server.ServerAboutToStartEvent;
import de.calsator.neofab.neoforge.event.server.ServerStartedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStartingEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;

import net.minecraft.server.MinecraftServer;

/** Kennt den laufenden Server und gibt die Abschnitte seines Lebenslaufs auf den Spiel-Bus. */
public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** Der laufende Server, oder null, wenn keiner läuft. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
    }

    public static void handleServerStarting(MinecraftServer server) {
        currentServer = server;
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    public static void handleServerStarted(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public static void handleServerStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /** Nach dem Halt; danach läuft kein Server mehr. */
    public static void handleServerStopped(MinecraftServer server) {
        try {
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        } finally {
            currentServer = null;
        }
    }
}
