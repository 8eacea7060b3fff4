/*
 * Posted by KlientRessourcenMixin when client resources finished loading: once at start
 * (initial) and after every later reload.
 */
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ClientResourceLoadFinishedEvent extends Event {
    private final boolean initial;

    public ClientResourceLoadFinishedEvent(boolean initial) {
        this.initial = initial;
    }

    /** True for the first load at start, false for a reload. */
    public boolean isInitial() {
        return initial;
    }
}
