/*
 * Hands registration code a fresh, short-lived handle whose only action appends DataMapType
 * instances to the shared list in DataMaps.
 */
package com.ixnovik.survival.port.nf.datamaps;

import java.util.function.Consumer;

/**
 * Passed to a consumer by {@link #run}; each {@link DataMapType} registered
 * through it lands on the shared list in {@link DataMaps}.
 */
public final class RegisterDataMapTypesEvent {
    /**
     * Instances come only from run.
     */
    private RegisterDataMapTypesEvent() {
    }

    /** Hands a new event to {@code bus}, which registers types via {@link #register}. */
    public static void run(Consumer<RegisterDataMapTypesEvent> bus) {
        bus.accept(new RegisterDataMapTypesEvent());
    }

    /**
     * Registers {@code dataMap} so its values are loaded and synced.
     */
    public <T, R> void register(DataMapType<R, T> dataMap) {
        // Call order sets the order in TYPES, which in turn sets the order of loading, resolving,
        // events and sync.
        DataMaps.register(dataMap);
    }
}
