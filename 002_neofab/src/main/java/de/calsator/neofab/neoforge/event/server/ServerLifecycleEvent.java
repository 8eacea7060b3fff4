/*
 * Base of the server lifecycle events: it stores the server once at construction, readable through
 * getServer or, in subclasses, through the protected field.
 */
package de.calsator.neofab.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Grundlage der Ereignisse im Lebenslauf des Servers. */
public abstract class ServerLifecycleEvent extends Event {
    protected final MinecraftServer server;

    protected ServerLifecycleEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
