/*
 * Marks the moment just before the server starts; it only passes the server to its base.
 */
package de.calsator.neofab.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Der Server wird gleich gestartet. */
public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
