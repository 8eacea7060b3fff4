/*
 * Lists the fixed set of fourteen knowledge series, each with a lowercase id and a category. The
 * id is the single key for lookups, JSON decoding and derived names such as translation keys and
 * magazine item paths. byId parses ids case-insensitively with an optional b7_survival prefix, and
 * CODEC uses it for decoding and id() for encoding. A static check fails class initialization if
 * the constant count drifts from SERIES_COUNT.
 */
package com.ixnovik.survival.knowledge;

import com.ixnovik.survival.DtcSurvivalMod;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;

/** Stable identifiers for the fixed fourteen-series catalog. */
public enum KnowledgeSeries {
    KIMME_UND_KORN("kimme_und_korn", KnowledgeCategory.WEAPONS),
    WEITSCHUSS("weitschuss", KnowledgeCategory.WEAPONS),
    STREUKREIS("streukreis", KnowledgeCategory.WEAPONS),
    FEUERLINIE("feuerlinie", KnowledgeCategory.WEAPONS),
    SEHNENWERK("sehnenwerk", KnowledgeCategory.WEAPONS),
    NAHKAMPF_PRAXIS("nahkampf_praxis", KnowledgeCategory.WEAPONS),
    SCHUTZWERK("schutzwerk", KnowledgeCategory.EQUIPMENT),
    WERKBANK("werkbank", KnowledgeCategory.EQUIPMENT),
    BAUPRAXIS("baupraxis", KnowledgeCategory.TECHNOLOGY),
    STROMKREIS("stromkreis", KnowledgeCategory.TECHNOLOGY),
    ANTRIEB("antrieb", KnowledgeCategory.TECHNOLOGY),
    VORRAT("vorrat", KnowledgeCategory.SUPPLIES),
    BEET_UND_BODEN("beet_und_boden", KnowledgeCategory.SUPPLIES),
    RETTUNGSPLAN("rettungsplan", KnowledgeCategory.SUPPLIES);

    public static final int SERIES_COUNT = 14;

    /**
     * Built once from the constant ids; the collector would throw on two constants sharing an id.
     */
    private static final Map<String, KnowledgeSeries> BY_ID = Arrays.stream(values())
        .collect(Collectors.toUnmodifiableMap(KnowledgeSeries::id, Function.identity()));

    /**
     * Decoding goes through byId, so the same prefix and case rules apply to JSON, and an unknown
     * id becomes a decode error, not an exception; encoding writes the bare id.
     */
    public static final Codec<KnowledgeSeries> CODEC = Codec.STRING.comapFlatMap(
        id -> byId(id).map(DataResult::success)
            .orElseGet(() -> DataResult.error(() -> "unknown DTC knowledge series: " + id)),
        KnowledgeSeries::id);

    private final String id;

    private final KnowledgeCategory category;

    KnowledgeSeries(String id, KnowledgeCategory category) {
        this.id = id;

        this.category = category;
    }

    public String id() {
        return id;
    }

    public KnowledgeCategory category() {
        return category;
    }

    public Identifier identifier() {
        return DtcSurvivalMod.id(id);
    }

    public String magazineItemPath() {
        // For example, VORRAT gives the path knowledge_magazine_vorrat.
        return "knowledge_magazine_" + id;
    }

    public String translationKey() {
        return "knowledge.series.b7_survival." + id;
    }

    public String descriptionTranslationKey() {
        return translationKey() + ".description";
    }

    /**
     * Lowercases first, so "B7_Survival:Vorrat" becomes "vorrat" and resolves to VORRAT;
     * "minecraft:vorrat" returns empty because only the b7_survival prefix is accepted.
     */
    public static Optional<KnowledgeSeries> byId(String value) {
        if (value == null) {
            return Optional.empty();
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        int namespaceSeparator = normalized.indexOf(':');
        if (namespaceSeparator >= 0) {
            if (!normalized.substring(0, namespaceSeparator).equals("b7_survival")) {
                return Optional.empty();
            }
            normalized = normalized.substring(namespaceSeparator + 1);
        }
        return Optional.ofNullable(BY_ID.get(normalized));
    }

    static {
        // Runs after BY_ID and CODEC are built, and adding or removing a constant without updating
        // SERIES_COUNT makes the enum fail to load.
        if (values().length != SERIES_COUNT) {
            throw new IllegalStateException(
                "DTC knowledge catalog must contain exactly fourteen series");
        }
    }
}
