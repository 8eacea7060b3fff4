package de.calsator.neofab.neoforge.server;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.server.ServerAboutToStartEvent;
import de.calsator.neofab.neoforge.event.server.ServerStartingEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.EventPriority;

/** Kennt den laufenden Server: vom ersten Lebenslauf-Ereignis, das NeoFab für ihn auf den
 *  Spiel-Bus gibt, bis zu seinem Halt. */
public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    static {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ServerAboutToStartEvent.class, e -> currentServer = e.getServer());
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ServerStartingEvent.class, e -> currentServer = e.getServer());
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ServerStoppedEvent.class, e -> currentServer = null);
    }

    private ServerLifecycleHooks() {
    }

    /** Der laufende Server, oder null, wenn keiner läuft. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Beginnt, den Server zu verfolgen; NeoFab ruft es vor dem ersten Start auf. */
    public static void verfolgen() {
        // Das Laden der Klasse meldet die Lauscher an.
    }
}
