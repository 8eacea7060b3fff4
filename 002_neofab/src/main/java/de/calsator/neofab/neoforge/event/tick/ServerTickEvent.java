/*
 * Defines the events before and after a server tick; each holds the server and a supplier that
 * listeners query through hasTime.
 */
package de.calsator.neofab.neoforge.event.tick;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Jeder Server-Tick, davor ({@link Pre}) und danach ({@link Post}). */
public abstract class ServerTickEvent extends Event {
    private final BooleanSupplier hasTime;
    private final MinecraftServer server;

    protected ServerTickEvent(BooleanSupplier hasTime, MinecraftServer server) {
        this.hasTime = hasTime;
        this.server = server;
    }

    /** Ob im laufenden Tick noch Zeit bleibt. */
    public boolean hasTime() {
        // Calls the supplier each time rather than caching it, so two calls in the same listener
        // may differ.
        return hasTime.getAsBoolean();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public static class Pre extends ServerTickEvent {
        public Pre(BooleanSupplier hasTime, MinecraftServer server) {
            super(hasTime, server);
        }

        public Pre(MinecraftServer server) {
            // With only the server given, the supplier is a constant true, so hasTime never
            // reports the tick as out of time.
            super(() -> true, server);
        }
    }

    public static class Post extends ServerTickEvent {
        public Post(BooleanSupplier hasTime, MinecraftServer server) {
            super(hasTime, server);
        }

        public Post(MinecraftServer server) {
            super(() -> true, server);
        }
    }
}
