/*
 * Records the data map types that mods announce in one static, insertion-ordered map shared by all
 * event instances, which angemeldet copies out.
 */
package de.calsator.neofab.neoforge.registries.datamaps;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

/** Mods melden ihre Datenkarten an; nur angemeldete werden geladen und gesendet. */
public class RegisterDataMapTypesEvent extends Event implements IModBusEvent {
    private static final Map<Identifier, DataMapType<?, ?>> ALLE = Collections.synchronizedMap(new LinkedHashMap<>());

    public RegisterDataMapTypesEvent() {
    }

    public <T, R> void register(DataMapType<R, T> type) {
        // The key joins the registry and map ids: registry minecraft:item with map mymod:fuel
        // gives minecraft:item/mymod/fuel, so one map id may be used once per registry.
        var schluessel = Identifier.fromNamespaceAndPath(type.registryKey().identifier().getNamespace(),
                type.registryKey().identifier().getPath() + "/" + type.id().getNamespace() + "/" + type.id().getPath());
        if (ALLE.putIfAbsent(schluessel, type) != null) {
            throw new IllegalArgumentException("Datenkarte doppelt angemeldet: " + type);
        }
    }

    /** Alle angemeldeten Datenkarten, in Reihenfolge. */
    public static List<DataMapType<?, ?>> angemeldet() {
        // The lock is held because iterating a synchronized map's values needs it; the copy is
        // immutable and does not show later registrations.
        synchronized (ALLE) {
            return List.copyOf(ALLE.values());
        }
    }
}
