/*
 * Posted by NeoFabKlient at the start (Pre) and end (Post) of every client tick. It carries no
 * data; listeners read the client state themselves.
 */
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
