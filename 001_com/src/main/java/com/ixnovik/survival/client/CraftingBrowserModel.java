/*
 * Sorts, filters by category and search text, and clamps scroll offsets for the crafting browser.
 * All helpers are static and generic over caller-supplied getters, so they work on any row type. A
 * typical pass runs order with CraftingRecipeOrder keys, then filter with the selected category
 * and search text, then clamps the scroll position against the size of the filtered list.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeSeries;

import de.ixvenia.dtccore.api.ItemSearchApi;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

/** Pure crafting-view behavior with no UI toolkit dependency. */
public final class CraftingBrowserModel {
    private CraftingBrowserModel() {}

    /** User-facing recipe categories, independent from raw registry sections. */
    public enum Category {
        ALL("all"),
        BUILDING("building"),
        WEAPONS("weapons"),
        MEDICINE("medicine"),
        SUPPLIES("supplies"),
        OTHER("other");

        private final String id;

        Category(String id) {
            this.id = id;
        }

        /**
         * Derives the language key from the id, for example WEAPONS gives
         * "screen.b7_survival.crafting.category.weapons".
         */
        String translationKey() {
            return "screen.b7_survival.crafting.category." + id;
        }
    }

    static Category categoryFor(KnowledgeSeries series) {
        Objects.requireNonNull(series, "series");
        // RETTUNGSPLAN is routed to MEDICINE before the generic mapping. No series maps to OTHER
        // here, and the exhaustive switch fails to compile if the series category enum gains a
        // constant.
        if (series == KnowledgeSeries.RETTUNGSPLAN) {
            return Category.MEDICINE;
        }
        return switch (series.category()) {
            case WEAPONS -> Category.WEAPONS;
            case TECHNOLOGY, EQUIPMENT -> Category.BUILDING;
            case SUPPLIES -> Category.SUPPLIES;
        };
    }

    /**
     * The sort is stable, so equal keys keep their source order. The result is a new unmodifiable
     * list, and source is left as it was.
     */
    static <T> List<T> order(List<T> source, Function<T, CraftingRecipeOrder.Key> orderKeyGetter) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(orderKeyGetter, "orderKeyGetter");
        return source.stream().sorted(Comparator.comparing(orderKeyGetter)).toList();
    }

    /**
     * Category ALL never calls categoryGetter. The query is stripped and lowercased once, and a
     * null query becomes an empty string before it is matched.
     */
    static <T> List<T> filter(
            List<T> source,
            Category category,
            String query,
            Function<T, Category> categoryGetter,
            Function<T, String> searchTextGetter) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(categoryGetter, "categoryGetter");
        Objects.requireNonNull(searchTextGetter, "searchTextGetter");
        String sanitizedQuery = normalize(query);
        return source.stream()
                .filter(item -> category == Category.ALL || categoryGetter.apply(item) == category)
                .filter(item -> ItemSearchApi.matches(sanitizedQuery, searchTextGetter.apply(item)))
                .toList();
    }

    /**
     * Keeps the first visible row within 0 to total minus visible. For example, requested 9 with
     * total 12 and visible 5 gives 7. When total is at most visible, or requested is negative, the
     * result is 0.
     */
    static int clampRowScroll(int requested, int total, int visible) {
        return Math.max(0, Math.min(requested, Math.max(0, total - visible)));
    }

    /**
     * Same clamp in pixels. For example, content 300 with viewport 120 and requested 500 gives
     * 180.
     */
    static int clampPixelScroll(int requested, int contentHeight, int viewportHeight) {
        return Math.max(0, Math.min(requested, Math.max(0, contentHeight - viewportHeight)));
    }

    /**
     * Lowercases with Locale.ROOT, so matching does not depend on the system locale's case rules.
     */
    private static String normalize(String query) {
        return query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
    }
}
