// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The trail radar on b7_core's compass: a mod registers the view it reads, under its own id, and
 * the radar asks the registered providers for what to show; with none it shows nothing.
 */
public final class TrailRadarApi {
    private static final Map<String, Supplier<View>> PROVIDERS = new LinkedHashMap<>();

    private TrailRadarApi() {
    }

    public enum Phase {
        NONE,
        SEARCHING,
        TRACKING,
        HIDDEN
    }

    public record Marker(UUID id, String species, double x, double y, double z) {
    }

    public record View(Phase phase, int remainingTicks, String dimension, List<Marker> markers) {
        public static final View EMPTY = new View(Phase.NONE, 0, "", List.of());

        public View {
            markers = List.copyOf(markers);
        }
    }

    /** Registers (or replaces) the provider of one owner. */
    public static synchronized void registerProvider(String owner, Supplier<View> provider) {
        PROVIDERS.put(owner, provider);
    }

    /** The first registered provider's view that shows something, else {@link View#EMPTY}. */
    public static synchronized View view() {
        for (Supplier<View> provider : PROVIDERS.values()) {
            View view = provider.get();
            if (view != null && !view.equals(View.EMPTY)) return view;
        }
        return View.EMPTY;
    }
}
