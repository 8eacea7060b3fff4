/*
 * Provides separate event types for the start and the end of a client tick.
 */
package com.ixnovik.survival.client.port.nf;

import net.minecraftforge.eventbus.api.Event;

/** Client tick events split into Pre and Post, posted from Forge's client tick event. */
public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
