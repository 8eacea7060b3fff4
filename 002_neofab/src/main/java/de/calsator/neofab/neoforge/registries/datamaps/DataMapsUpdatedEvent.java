/*
 * Carries the registry whose data maps changed, the registry access it belongs to and whether the
 * change came from a server reload or a client sync; all three are fixed at construction.
 */
package de.calsator.neofab.neoforge.registries.datamaps;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

/** Die Datenkarten eines Registers sind neu: geladen auf dem Server oder empfangen im Klienten. */
public class DataMapsUpdatedEvent extends Event {
    /** Warum die Karten neu sind. */
    public enum UpdateCause {
        SERVER_RELOAD, CLIENT_SYNC
    }

    private final RegistryAccess registries;
    private final Registry<?> registry;
    private final UpdateCause cause;

    public DataMapsUpdatedEvent(RegistryAccess registries, Registry<?> registry, UpdateCause cause) {
        this.registries = registries;
        this.registry = registry;
        this.cause = cause;
    }

    /**
     * Derived from the registry rather than stored separately, so it always matches getRegistry.
     */
    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    public RegistryAccess getRegistries() {
        return registries;
    }

    public UpdateCause getCause() {
        return cause;
    }
}
