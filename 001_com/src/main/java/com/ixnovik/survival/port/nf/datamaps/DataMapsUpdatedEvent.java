/*
 * Tells listeners that one data map's values were rebuilt. It carries the registries used, the key
 * of the registry the map attaches to, and whether a server reload or a client sync caused the
 * change.
 */
package com.ixnovik.survival.port.nf.datamaps;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired after a data map's values are (re)resolved — on the server during
 * {@code TagsUpdatedEvent} resolution and on the client when a sync payload is
 * applied.
 */
public class DataMapsUpdatedEvent extends Event {
    private final RegistryAccess registries;
    /**
     * This is the registry's key, not the data map's id, so several types on one registry post
     * events with the same key.
     */
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final UpdateCause cause;

    public DataMapsUpdatedEvent(RegistryAccess registries, ResourceKey<? extends Registry<?>> registryKey,
                                UpdateCause cause) {
        this.registries = registries;
        this.registryKey = registryKey;
        this.cause = cause;
    }

    /** The registries the values were resolved against. */
    public RegistryAccess getRegistries() {
        return this.registries;
    }

    /** Key of the data map's registry whose values were updated. */
    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return this.registryKey;
    }

    public UpdateCause getCause() {
        return this.cause;
    }

    /**
     * SERVER_RELOAD comes from tag resolution. CLIENT_SYNC comes from applySync, even for local
     * payloads that changed nothing.
     */
    public enum UpdateCause {
        SERVER_RELOAD,
        CLIENT_SYNC
    }
}
