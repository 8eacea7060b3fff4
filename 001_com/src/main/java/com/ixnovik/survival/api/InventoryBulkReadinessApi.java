/*
 * Gates bulk inventory actions on a fixed set of screen classes. Other code registers one
 * readiness predicate per exact class name, and callers ask isReady before acting. Screens outside
 * the set are always ready. Listed screens are ready only when their predicate is registered and
 * returns true, so a missing or failing predicate blocks the action.
 */
package com.ixnovik.survival.api;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/** Readiness guards for bulk inventory actions on specific screen classes. */
public final class InventoryBulkReadinessApi {
    /**
     * Classes are named as strings, so no screen class needs to be loaded. Only these three names
     * can ever get a guard.
     */
    private static final Registry GUARDS = new Registry(Set.of(
            "com.ixnovik.immersiveloot.client.FurnitureScreen",
            "com.ixnovik.immersiveloot.client.external.ExternalFurnitureScreen",
            "com.ixnovik.immersiveloot.adapter.refurbished.client.NativeFurnitureScreen"));

    private InventoryBulkReadinessApi() {}

    /**
     * Throws IllegalArgumentException for unlisted names and IllegalStateException if a different
     * predicate is already held; registering the same instance again changes nothing.
     */
    public static void register(String exactScreenClassName, Predicate<Object> readiness) {
        GUARDS.register(exactScreenClassName, readiness);
    }

    public static boolean isReady(Object minecraftScreen) { return GUARDS.isReady(minecraftScreen); }

    /** Instance-isolated registry of readiness guards keyed by exact screen class name. */
    static final class Registry {
        private final Set<String> requiredScreenNames;
        private final Map<String, Predicate<Object>> guards = new ConcurrentHashMap<>();

        Registry(Set<String> requiredScreenNames) { this.requiredScreenNames = Set.copyOf(requiredScreenNames); }

        void register(String exactScreenClassName, Predicate<Object> readiness) {
            Objects.requireNonNull(exactScreenClassName, "exactScreenClassName");
            Objects.requireNonNull(readiness, "readiness");
            if (!requiredScreenNames.contains(exactScreenClassName))
                throw new IllegalArgumentException("No bulk readiness guard is required for " + exactScreenClassName);
            // putIfAbsent is atomic on the concurrent map, so under a race the first predicate
            // wins and the other caller gets the exception.
            Predicate<Object> previous = guards.putIfAbsent(exactScreenClassName, readiness);
            if (previous != null && previous != readiness)
                throw new IllegalStateException("Bulk readiness guard already registered for " + exactScreenClassName);
        }

        boolean isReady(Object screen) {
            if (screen == null) return false;
            // Matching uses the exact runtime class name, so a subclass of a listed screen counts
            // as unlisted and is reported ready.
            String name = screen.getClass().getName();
            if (!requiredScreenNames.contains(name)) return true;
            Predicate<Object> readiness = guards.get(name);
            if (readiness == null) return false;
            // A predicate that throws, including a LinkageError from classes it cannot load, is
            // reported as not ready.
            try { return readiness.test(screen); } catch (LinkageError | RuntimeException e) { return false; }
        }
    }
}
