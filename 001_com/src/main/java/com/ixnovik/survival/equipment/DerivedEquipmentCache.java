/*
 * Memoizes one derived value per player ID until it is invalidated, removed or wiped on a data
 * reload. Callers supply the calculation at read time, and ConcurrentHashMap lets several threads
 * share the cache.
 */
package com.ixnovik.survival.equipment;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Thread-safe per-player derivation cache. */
public final class DerivedEquipmentCache<T> {
    private final Map<UUID, T> values = new ConcurrentHashMap<>();

    public T getOrCompute(UUID playerId, Supplier<T> calculation) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(calculation, "calculation");
        // A null result throws and leaves no entry, so the next call computes again.
        return values.computeIfAbsent(playerId, ignored -> Objects.requireNonNull(calculation.get(), "calculated value"));
    }

    /**
     * Every reason drops the entry the same way; the reason is only checked for null.
     */
    public void invalidate(UUID playerId, EquipmentChangeReason reason) {
        Objects.requireNonNull(reason, "reason");
        values.remove(Objects.requireNonNull(playerId, "playerId"));
    }

    public void remove(UUID playerId) {
        values.remove(Objects.requireNonNull(playerId, "playerId"));
    }

    public void clearForDataReload() {
        values.clear();
    }

    public int cachedPlayers() {
        return values.size();
    }
}
