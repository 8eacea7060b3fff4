/*
 * Identifies one Special Book by series and a band from 1 to 7. The codec stores it as the string
 * "seriesId/band". `parse` turns that string, or a namespaced resource form, back into an id, and
 * returns empty instead of throwing. The remaining methods build item paths and translation keys
 * from the same series id and band.
 */
package com.ixnovik.survival.specialbook;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;
import java.util.Optional;

/** Stable identity and translation keys for a single Special Book. */
public record SpecialBookId(SpecialBookSeries series, int band) implements Comparable<SpecialBookId> {
    /**
     * Decoding goes through `parse`, so any text it rejects becomes a codec error rather than an
     * exception. Encoding writes `stableId`.
     */
    public static final Codec<SpecialBookId> CODEC = Codec.STRING.comapFlatMap(
            value -> parse(value).map(DataResult::success).orElseGet(() ->
                    DataResult.error(() -> "invalid DTC special-book id: " + value)),
            SpecialBookId::stableId);

    public SpecialBookId {
        if (series == null) throw new IllegalArgumentException("special-book series must not be null");
        // The constructor enforces the 1 to 7 band range for every creation path, including
        // `parse`.
        if (band < 1 || band > 7) {
            throw new IllegalArgumentException("special-book band must be from 1 through 7");
        }
    }

    /** Stable identifier used by the codec. */
    public String stableId() { return series.id() + "/" + band; }

    public String itemPath() { return "special_book_" + series.id() + "_" + band; }
    public String titleTranslationKey() { return "special_book.b7_survival." + series.id() + ".band." + band + ".title"; }
    public String flavorTranslationKey() { return "special_book.b7_survival." + series.id() + ".band." + band + ".flavor"; }
    public String abilityTranslationKey() { return "special_book.b7_survival." + series.id() + ".band." + band + ".ability"; }
    public String effectTranslationKey() { return "special_book.b7_survival." + series.id() + ".band." + band + ".effect"; }
    public String appliesToTranslationKey() { return "special_book.b7_survival." + series.id() + ".band." + band + ".applies_to"; }
    public String requirementTranslationKey() { return "special_book.b7_survival." + series.id() + ".band." + band + ".requirement"; }
    public String timingTranslationKey() { return "special_book.b7_survival." + series.id() + ".band." + band + ".timing"; }

    /** Full resource id or the stable id itself. Any namespace is stripped and ignored. */
    public static Optional<SpecialBookId> parse(String rawId) {
        if (rawId == null) return Optional.empty();
        // Input is trimmed and lowercased, so "  NS:Series/3 " is read as "series/3".
        String value = rawId.trim().toLowerCase(Locale.ROOT);
        int namespace = value.indexOf(':');
        if (namespace >= 0) {
            value = value.substring(namespace + 1);
        }
        int slash = value.lastIndexOf('/');
        // A slash at index 0 means an empty series, and a trailing slash means an empty band. A
        // missing slash gives -1. All three return empty.
        if (slash < 1 || slash == value.length() - 1) return Optional.empty();
        var series = SpecialBookSeries.byId(value.substring(0, slash)).orElse(null);
        if (series == null) return Optional.empty();
        try {
            // The catch covers both a non-numeric band (NumberFormatException is an
            // IllegalArgumentException) and an out-of-range one. For example, "series/9" returns
            // empty rather than throwing.
            return Optional.of(new SpecialBookId(series, Integer.parseInt(value.substring(slash + 1))));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    @Override
    public int compareTo(SpecialBookId other) {
        // Orders by series declaration order first and then by band, so all bands of one series
        // sort together.
        int seriesCompare = Integer.compare(series.ordinal(), other.series.ordinal());
        return seriesCompare != 0 ? seriesCompare : Integer.compare(band, other.band);
    }
}
