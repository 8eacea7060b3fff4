package de.calsator.neofab.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Der Server startet; Befehle und Daten sind geladen. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
