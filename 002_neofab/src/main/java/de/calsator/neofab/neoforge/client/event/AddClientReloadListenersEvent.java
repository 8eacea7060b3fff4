/*
 * Collects client reload listeners by id together with ordering constraints between them.
 * NeoFabKlient reads geordnet() after posting and registers the listeners with Fabric in that
 * order, chaining each to the one before it, and hands Fabric the orderings on listeners outside
 * the event (fremdeAbhaengigkeiten).
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();
    /** For each id, the ids that must run before it. */
    private final Map<Identifier, Set<Identifier>> before = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("Reload listener " + id + " is already registered");
        }
    }

    /** Runs first before second; either may be a vanilla listener that is not in this event. */
    public void addDependency(Identifier first, Identifier second) {
        before.computeIfAbsent(second, key -> new LinkedHashSet<>()).add(first);
    }

    /**
     * The added listeners in registration order, except that each comes after every listener of
     * this event it depends on (directly or through ids outside the event). A cycle is refused.
     */
    public List<Map.Entry<Identifier, PreparableReloadListener>> geordnet() {
        List<Map.Entry<Identifier, PreparableReloadListener>> ordered = new ArrayList<>();
        Set<Identifier> done = new LinkedHashSet<>();
        Set<Identifier> visiting = new LinkedHashSet<>();
        for (Identifier id : listeners.keySet()) place(id, ordered, done, visiting);
        return ordered;
    }

    /**
     * The dependencies that name a listener outside this event (a vanilla one), each as
     * {first, second}: the order of the event's own listeners cannot keep them, the resource
     * loader has to.
     */
    public List<Identifier[]> fremdeAbhaengigkeiten() {
        List<Identifier[]> fremde = new ArrayList<>();
        before.forEach((second, firsts) -> firsts.forEach(first -> {
            if (!listeners.containsKey(first) || !listeners.containsKey(second)) fremde.add(new Identifier[] {first, second});
        }));
        return fremde;
    }

    private void place(Identifier id, List<Map.Entry<Identifier, PreparableReloadListener>> ordered,
                       Set<Identifier> done, Set<Identifier> visiting) {
        if (done.contains(id)) return;
        if (!visiting.add(id)) throw new IllegalStateException("Reload listener dependency cycle at " + id);
        for (Identifier earlier : before.getOrDefault(id, Set.of())) place(earlier, ordered, done, visiting);
        visiting.remove(id);
        done.add(id);
        PreparableReloadListener listener = listeners.get(id);
        if (listener != null) ordered.add(new AbstractMap.SimpleImmutableEntry<>(id, listener));
    }
}
