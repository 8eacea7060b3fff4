/*
 * Defines the eighteen special-book series as enum constants, each with a lowercase string id from
 * which all of its translation keys and its model path are built. While the class loads, it builds
 * an id lookup map and then checks that the number of constants matches SERIES_COUNT, so a
 * mismatch stops the class from loading at all. byId is the only entry point from raw text, and it
 * normalizes the input before the map lookup.
 */
package com.ixnovik.survival.specialbook;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Registry of the survival special-book series, looked up by their string ids.
 */
public enum SpecialBookSeries {
    LETZTE_RUNDE("letzte_runde"),
    STOCK_UND_HALTUNG("stock_und_haltung"),
    WUCHT_MIT_MASS("wucht_mit_mass"),
    AUF_ABSTAND("auf_abstand"),

    BOGENMASS("bogenmass"),
    FAUSTFEUER("faustfeuer"),
    FERNWIRKUNG("fernwirkung"),
    HAUS_FUER_HAUS("haus_fuer_haus"),
    FEUERDISZIPLIN("feuerdisziplin"),

    NACHTPFAD("nachtpfad"),
    ZWISCHEN_HAEUSERN("zwischen_haeusern"),
    TIEFE_SOHLE("tiefe_sohle"),
    BRANDWACHE("brandwache"),
    STILLER_BRUCH("stiller_bruch"),

    GLUECKSGRIFF("gluecksgriff"),
    SCHWERES_KALIBER("schweres_kaliber"),
    STROM_UND_STAHL("strom_und_stahl"),
    ZWEITE_ERNTE("zweite_ernte");

    /**
     * Must equal the number of constants above; the static block enforces it when the class loads.
     */
    public static final int SERIES_COUNT = 18;

    public static final int BANDS_PER_SERIES = 7;

    /**
     * 18 series times 7 bands gives 126 books in total.
     */
    public static final int BOOK_COUNT = SERIES_COUNT * BANDS_PER_SERIES;

    /**
     * Collectors.toUnmodifiableMap throws on duplicate keys, so two constants sharing an id also
     * fail class loading.
     */
    private static final Map<String, SpecialBookSeries> BY_ID = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(SpecialBookSeries::id, Function.identity()));

    static {
        // Static blocks run in textual order after the enum constants exist, so values() is
        // already complete here.
        if (values().length != SERIES_COUNT) {
            throw new IllegalStateException(
                    "DTC special-book catalog must contain exactly eighteen series");
        }
    }

    private final String id;

    SpecialBookSeries(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Every other key extends this one, e.g. NACHTPFAD gives
     * "special_book.series.b7_survival.nachtpfad.description".
     */
    public String translationKey() {
        return "special_book.series.b7_survival." + id;
    }

    public String descriptionTranslationKey() {
        return translationKey() + ".description";
    }

    public String completionTitleTranslationKey() {
        return translationKey() + ".completion.title";
    }

    public String completionFlavorTranslationKey() {
        return translationKey() + ".completion.flavor";
    }

    public String completionAbilityTranslationKey() {
        return translationKey() + ".completion.ability";
    }

    public String completionEffectTranslationKey() {
        return translationKey() + ".completion.effect";
    }

    public String completionAppliesToTranslationKey() {
        return translationKey() + ".completion.applies_to";
    }

    public String completionRequirementTranslationKey() {
        return translationKey() + ".completion.requirement";
    }

    public String completionTimingTranslationKey() {
        return translationKey() + ".completion.timing";
    }

    public String modelPath() {
        return "special_book_" + id;
    }

    public static Optional<SpecialBookSeries> byId(String rawId) {
        if (rawId == null) return Optional.empty();

        // Locale.ROOT keeps case folding independent of the server locale. Example: " B7:Nachtpfad
        // " becomes "b7:nachtpfad", then everything up to the first colon is dropped, leaving
        // "nachtpfad" and NACHTPFAD; the namespace itself is never checked, and unknown ids yield
        // empty.
        String normalized = rawId.trim().toLowerCase(Locale.ROOT);
        int namespace = normalized.indexOf(':');
        if (namespace >= 0) normalized = normalized.substring(namespace + 1);
        return Optional.ofNullable(BY_ID.get(normalized));
    }
}
