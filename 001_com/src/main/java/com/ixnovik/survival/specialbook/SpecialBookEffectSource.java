/*
 * Identifies where an effect grant comes from by pairing a series with a band, where band 0 stands
 * for completing the whole series and 1 to 7 for a single volume. The compact constructor rejects
 * a null series or any other band, and two factories build either form. stableId renders the pair
 * as series/selector text, and parse reads such text back, accepting an optional namespace prefix.
 */
package com.ixnovik.survival.specialbook;

import java.util.Locale;
import java.util.Optional;

/** The source of an effect grant: a book volume band (1..7) or the series completion (band 0). */
public record SpecialBookEffectSource(SpecialBookSeries series, int band) {

    public static final int COMPLETION_BAND = 0;

    public SpecialBookEffectSource {
        if (series == null) throw new IllegalArgumentException("effect source series must not be null");
        // Both bounds are inclusive: bands 0 and 7 pass, while -1 and 8 throw.
        if (band < COMPLETION_BAND || band > 7) throw new IllegalArgumentException("effect source band must be completion or 1..7");
    }

    public static SpecialBookEffectSource volume(SpecialBookId id) { return new SpecialBookEffectSource(id.series(), id.band()); }
    public static SpecialBookEffectSource completion(SpecialBookSeries series) { return new SpecialBookEffectSource(series, COMPLETION_BAND); }

    public boolean completion() { return band == COMPLETION_BAND; }

    public String stableId() { return series.id() + '/' + (completion() ? "completion" : Integer.toString(band)); }

    public static Optional<SpecialBookEffectSource> parse(String text) {
        if (text == null) return Optional.empty();
        String normalized = text.trim().toLowerCase(Locale.ROOT);
        int namespace = normalized.indexOf(':');
        // Drops everything up to and including the first colon, so ns:x/3 and x/3 parse alike.
        if (namespace >= 0) normalized = normalized.substring(namespace + 1);
        int slash = normalized.lastIndexOf('/');
        // Rejects text with no slash, an empty series part (slash at index 0) or an empty
        // selector. Because lastIndexOf is used, a/b/3 splits into series a/b and selector 3.
        if (slash < 1 || slash == normalized.length() - 1) return Optional.empty();
        Optional<SpecialBookSeries> series = SpecialBookSeries.byId(normalized.substring(0, slash));
        if (series.isEmpty()) return Optional.empty();
        String selector = normalized.substring(slash + 1);
        if ("completion".equals(selector)) return Optional.of(completion(series.get()));
        // For any selector other than completion, the whole normalized text goes to
        // SpecialBookId.parse, and an empty result from it propagates.
        return SpecialBookId.parse(normalized).map(SpecialBookEffectSource::volume);
    }
}
