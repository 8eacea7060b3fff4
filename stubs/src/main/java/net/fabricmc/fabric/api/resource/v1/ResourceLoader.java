// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.resource.v1;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** The reload listeners of one pack type, by id, with the orderings asked between them. */
public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();
    private final List<Identifier[]> orderings = new ArrayList<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, key -> new ResourceLoader());
    }

    public synchronized void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("Reload listener " + id + " is already registered");
        }
    }

    /** The first listener runs before the second. */
    public synchronized void addListenerOrdering(Identifier first, Identifier second) {
        orderings.add(new Identifier[] {first, second});
    }

    /** The registered listeners, in registration order. */
    public synchronized Map<Identifier, PreparableReloadListener> listeners() {
        return new LinkedHashMap<>(listeners);
    }

    /** The orderings asked for, each as {first, second}. */
    public synchronized List<Identifier[]> orderings() {
        return List.copyOf(orderings);
    }
}
