/*
 * Holds the selection and clamping rules behind the knowledge screens. It filters series by
 * category and search text, filters special books by read count, and filters manufacturing entries
 * by unlock state. It also clamps row and pixel scroll offsets and projects a points total onto
 * tiers. The methods are stateless, and each filter keeps its source order and returns an
 * unmodifiable list.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeCategory;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeTier;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * Client-only presentation selectors for knowledge archives and threshold progress.
 */
final class KnowledgeUiModel {
	private KnowledgeUiModel() {
	}

	/** Archive page selector. */
	enum ArchivePage {
		MANUFACTURING,
		SPECIAL_BOOKS
	}

	/** Manufacturing entry selector; exactly one value selects matching entries. */
	enum ManufacturingFilter {
		ALL,
		UNLOCKED,
		NEXT_TARGET
	}

	/** Special-book read-progress selector. */
	enum SpecialFilter {
		ALL,
		UNREAD,
		COMPLETE
	}

	/**
	 * Selects all or one taxonomy bucket from immutable series metadata.
	 *
	 * @param category absent for all categories
	 * @param searchText blank for no text constraint
	 * @param localizedName provides the caller's localized book title
	 * @param localizedCategory provides the caller's localized category label
	 * @return immutable declaration-order subset
	 * @throws NullPointerException for an absent localization callback
	 */
	static List<KnowledgeSeries> filterSeries(
			KnowledgeCategory category,
			String searchText,
			Function<KnowledgeSeries, String> localizedName,
			Function<KnowledgeCategory, String> localizedCategory) {
		Objects.requireNonNull(localizedName, "localizedName");
		Objects.requireNonNull(localizedCategory, "localizedCategory");
		// A null search counts as no search. The query is stripped and lowercased once, outside
		// the per-item loop.
		String normalized = searchText == null
				? "" : searchText.strip().toLowerCase(Locale.ROOT);
		// Series are considered in enum declaration order. The query matches the raw id, the
		// lowercased localized name or the lowercased localized category label.
		return Arrays.stream(KnowledgeSeries.values())
				.filter(series -> category == null || series.category() == category)
				.filter(series -> normalized.isEmpty()
						|| series.id().contains(normalized)
						|| localizedName.apply(series).toLowerCase(Locale.ROOT).contains(normalized)
						|| localizedCategory.apply(series.category())
								.toLowerCase(Locale.ROOT).contains(normalized))
				.toList();
	}

	/**
	 * Bounds a row scroll position to the scrollable range; zero when nothing is visible.
	 */
	static int clampScroll(int requested, int contentRows, int visibleRows) {
		// For example, a request of 10 with 12 rows and 5 visible clamps to 7. A negative request,
		// or content that fits in view, gives 0.
		return visibleRows <= 0
				? 0
				: Math.max(0, Math.min(requested, Math.max(0, contentRows - visibleRows)));
	}

	/**
	 * Bounds one pixel scroll position so the viewport never scrolls past the content.
	 */
	static int clampPixelScroll(int requested, int contentHeight, int viewportHeight) {
		// This follows the same rule as row scrolling, in pixels: a 300-pixel content in a
		// 120-pixel viewport allows offsets 0 to 180.
		return viewportHeight <= 0
				? 0
				: Math.max(0, Math.min(requested, Math.max(0, contentHeight - viewportHeight)));
	}

	/**
	 * Filters special books by one read-progress value plus a keyword over the
	 * searchable text supplied by the caller.
	 *
	 * @param series logical books
	 * @param searchText blank for no keyword constraint
	 * @param searchableText the caller's localized card text
	 * @param readSources read count per logical book
	 */
	static <T> List<T> filterSpecialSeries(
			List<T> series,
			SpecialFilter filter,
			String searchText,
			Function<T, String> searchableText,
			ToIntFunction<T> readSources) {
		Objects.requireNonNull(series, "source");
		Objects.requireNonNull(filter, "filter");
		Objects.requireNonNull(searchableText, "searchableText");
		Objects.requireNonNull(readSources, "readCount");
		String normalized = searchText == null
				? "" : searchText.strip().toLowerCase(Locale.ROOT);
		return series.stream()
				.filter(item -> switch (filter) {
					case ALL -> true;
					// A book counts as complete at exactly 7 read sources. Unread covers every
					// count below 7, including partly read books. A count above 7 matches neither
					// of those filters.
					case UNREAD -> readSources.applyAsInt(item) < 7;
					case COMPLETE -> readSources.applyAsInt(item) == 7;
				})
				.filter(item -> normalized.isEmpty()
						|| searchableText.apply(item).toLowerCase(Locale.ROOT).contains(normalized))
				.toList();
	}

	/**
	 * Retains manufacturing entries for one filter while preserving their order.
	 *
	 * @param entries entries to filter
	 * @param unlockedRecipe true when the entry has an unlocked recipe
	 * @param futureRecipe true when the entry has a recipe still to unlock
	 * @return immutable subset in {@code entries} order; empty for no match
	 * @throws NullPointerException for an absent predicate
	 */
	static <T> List<T> filterManufacturingEntries(
			List<T> entries,
			ManufacturingFilter filter,
			Predicate<T> unlockedRecipe,
			Predicate<T> futureRecipe) {
		Objects.requireNonNull(entries, "source");
		Objects.requireNonNull(filter, "filter");
		Objects.requireNonNull(unlockedRecipe, "hasUnlockedRecipe");
		Objects.requireNonNull(futureRecipe, "hasFutureRecipe");
		return entries.stream()
				.filter(entry -> switch (filter) {
					case ALL -> true;
					case UNLOCKED -> unlockedRecipe.test(entry);
					// The two predicates are tested independently, so an entry can appear under
					// both UNLOCKED and NEXT_TARGET.
					case NEXT_TARGET -> futureRecipe.test(entry);
				})
				.toList();
	}

	/**
	 * Clamped threshold state and minimum remaining points. At the top tier
	 * {@code complete} is true and {@code nextTier} repeats the current tier.
	 */
	record ThresholdView(
			int points,
			KnowledgeTier tier,
			KnowledgeTier nextTier,
			int remainingPoints,
			boolean complete) {
	}

	/** Clamps {@code points} to 0-100 and projects the exhaustive {@link KnowledgeTier}. */
	static ThresholdView threshold(int points) {
		// Points are clamped before the tier lookup, so -5 is treated as 0 and 130 as 100.
		int clamped = Math.max(0, Math.min(100, points));
		KnowledgeTier current = KnowledgeTier.fromPoints(clamped);
		// Below the top tier, the remaining points are the next tier's minimum minus the clamped
		// points. At the top tier there is no next tier, so the current tier is repeated with 0
		// remaining.
		return current.next()
				.map(next -> new ThresholdView(
						clamped,
						current,
						next,
						next.minimumPoints() - clamped,
						false))
				.orElseGet(() -> new ThresholdView(clamped, current, current, 0, true));
	}
}
