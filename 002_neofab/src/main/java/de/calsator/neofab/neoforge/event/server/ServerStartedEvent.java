/*
 * Marks a running server; it only hands the server to its base.
 */
package de.calsator.neofab.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Der Server läuft. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
