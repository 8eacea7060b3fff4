// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.event;

import net.minecraft.resources.Identifier;

/** A callback event: it keeps the callbacks registered with it, and its invoker calls them all. */
public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);

    /** Phases are not ordered here; the callback is kept like any other. */
    public void register(Identifier phase, T listener) {
        register(listener);
    }
}
