package de.calsator.neofab.neoforge.event;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.resource.ListenerKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

/** Sammelt die Neulade-Lauscher der Serverdaten, in der Reihenfolge ihres Eintrags. */
public class AddServerReloadListenersEvent extends Event {
    /** Behaltene Lauscher je Schlüssel: der erste eingetragene bleibt für alle Neuladungen. */
    private static final Map<ListenerKey<?>, PreparableReloadListener> BEHALTEN = new ConcurrentHashMap<>();

    private final Map<Identifier, PreparableReloadListener> lauscher = new LinkedHashMap<>();

    public AddServerReloadListenersEvent() {
    }

    public void addListener(Identifier id, PreparableReloadListener listener) {
        if (lauscher.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("Neulade-Lauscher doppelt: " + id);
        }
    }

    /** Trägt den Lauscher unter seinem Schlüssel ein; gab es ihn schon, bleibt der frühere. */
    @SuppressWarnings("unchecked")
    public <T extends PreparableReloadListener> T addRetainedListener(ListenerKey<T> key, T listener) {
        T gehalten = (T) BEHALTEN.computeIfAbsent(key, k -> listener);
        addListener(key.id(), gehalten);
        return gehalten;
    }

    /** Gibt das Ereignis auf den Spiel-Bus und meldet die eingetragenen Lauscher in ihrer
     *  Reihenfolge bei Fabric für die Serverdaten an; NeoFab ruft es einmal beim Start auf. */
    public static void anFabric() {
        var event = NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent());
        var laden = ResourceLoader.get(PackType.SERVER_DATA);
        Identifier vorher = null;
        for (var eintrag : event.geordnet()) {
            laden.registerReloadListener(eintrag.getKey(), eintrag.getValue());
            if (vorher != null) {
                laden.addListenerOrdering(vorher, eintrag.getKey());
            }
            vorher = eintrag.getKey();
        }
    }

    /** Die eingetragenen Lauscher in ihrer Reihenfolge. */
    public List<Map.Entry<Identifier, PreparableReloadListener>> geordnet() {
        return new ArrayList<>(lauscher.entrySet());
    }
}
