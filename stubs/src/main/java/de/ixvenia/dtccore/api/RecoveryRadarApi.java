// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/** Recovery markers on b7_core's radar, gathered from the providers mods register. */
public final class RecoveryRadarApi {
    private static final Map<String, Supplier<List<Marker>>> PROVIDERS = new LinkedHashMap<>();

    private RecoveryRadarApi() {
    }

    public record Marker(UUID id, String dimension, double x, double y, double z) {
    }

    public static synchronized void registerProvider(String owner, Supplier<List<Marker>> provider) {
        PROVIDERS.put(owner, provider);
    }

    /** Every registered provider's markers, in registration order; empty with none. */
    public static synchronized List<Marker> markers() {
        List<Marker> all = new ArrayList<>();
        for (Supplier<List<Marker>> provider : PROVIDERS.values()) {
            List<Marker> markers = provider.get();
            if (markers != null) all.addAll(markers);
        }
        return List.copyOf(all);
    }
}
