/*
 * Reports the screen rectangles that loot action controls must avoid. Providers are registered per
 * exact screen class name and return raw int[][] rows of x, y, width and height. occupied turns
 * those rows into an immutable, validated Rect list. An empty Optional means the geometry is
 * unknown and should be treated as failure, while an empty list means there are no obstacles.
 */
package com.ixnovik.survival.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Exposes loot action obstacles per screen class, keyed by class name rather than class references. */
public final class LootActionGeometryApi {
    /**
     * Required set: without a registered provider, each of these four names gets an empty Optional
     * from occupied.
     */
    private static final Registry PROVIDERS = new Registry(Set.of(
            "com.ixnovik.immersiveloot.client.FurnitureScreen",
            "com.ixnovik.immersiveloot.client.external.ExternalFurnitureScreen",
            "com.ixnovik.immersiveloot.adapter.refurbished.client.NativeFurnitureScreen",
            "com.mrcrayfish.furniture.refurbished.client.gui.screen.FreezerScreen"));

    private LootActionGeometryApi() {}

    /**
     * Same rules as the readiness registry: unlisted names are rejected, a second distinct
     * provider is rejected, and the same instance can be registered again.
     */
    public static void register(String exactScreenClassName, Function<Object, int[][]> provider) {
        PROVIDERS.register(exactScreenClassName, provider);
    }

    /**
     * A null screen, or a listed screen without usable geometry, gives an empty Optional; an
     * unlisted screen gives Optional.of(empty list).
     */
    public static Optional<List<Rect>> occupied(Object minecraftScreen) {
        return PROVIDERS.occupied(minecraftScreen);
    }

    public record Rect(int x, int y, int width, int height) {
        /**
         * Width and height must be at least 1; x and y are not checked and may be negative.
         */
        public Rect { if (width <= 0 || height <= 0) throw new IllegalArgumentException("Loot action obstacle dimensions must be positive"); }
    }

    /** Isolated registry. Screens outside the required set have no obstacles; required screens without valid geometry fail closed. */
    static final class Registry {
        private final Set<String> requiredScreenNames;
        private final Map<String, Function<Object, int[][]>> providers = new ConcurrentHashMap<>();

        Registry(Set<String> requiredScreenNames) { this.requiredScreenNames = Set.copyOf(requiredScreenNames); }

        void register(String exactScreenClassName, Function<Object, int[][]> provider) {
            Objects.requireNonNull(exactScreenClassName, "exactScreenClassName");
            Objects.requireNonNull(provider, "provider");
            if (!requiredScreenNames.contains(exactScreenClassName))
                throw new IllegalArgumentException("No loot action geometry is required for " + exactScreenClassName);
            Function<Object, int[][]> previous = providers.putIfAbsent(exactScreenClassName, provider);
            if (previous != null && previous != provider)
                throw new IllegalStateException("Loot action geometry already registered for " + exactScreenClassName);
        }

        Optional<List<Rect>> occupied(Object screen) {
            if (screen == null) return Optional.empty();
            String name = screen.getClass().getName();
            // Unlisted screens are known to have no obstacles, which differs from the empty
            // Optional used for unknown geometry.
            if (!requiredScreenNames.contains(name)) return Optional.of(List.of());
            Function<Object, int[][]> provider = providers.get(name);
            if (provider == null) return Optional.empty();
            try {
                int[][] geometry = provider.apply(screen);
                if (geometry == null) return Optional.empty();
                ArrayList<Rect> out = new ArrayList<>(geometry.length);
                for (int[] r : geometry) {
                    // One bad row discards the whole answer. For example, a row {0, 0, 10, 0}
                    // makes the Rect constructor throw, and the catch below returns empty.
                    if (r == null || r.length != 4) return Optional.empty();
                    out.add(new Rect(r[0], r[1], r[2], r[3]));
                }
                // List.copyOf gives callers an unmodifiable snapshot.
                return Optional.of(List.copyOf(out));
            } catch (LinkageError | RuntimeException e) {
                return Optional.empty();
            }
        }
    }
}
