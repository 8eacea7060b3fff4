/*
 * Orders archive items by name or by descending progress, finds the group of items with the
 * nearest points threshold above the current points, and computes the vertical geometry of the
 * volume card rail and the bonus strip under it. Every method is a pure function of its arguments.
 * Callers pass extractors, so the helpers work on any item type.
 */
package com.ixnovik.survival.client;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/** Client-only archive ordering for synchronized knowledge presentations. */
final class KnowledgeArchivePresentation {
	private KnowledgeArchivePresentation() {
	}

	/** Archive ordering; progress ranks higher, name is the stable selector. */
	enum Sort {
		NAME,
		PROGRESS;

		Sort next() {
			// Toggles between the two orderings.
			return this == NAME ? PROGRESS : NAME;
		}
	}

	/**
	 * Returns immutable {@code source} ordered by progress or name for one sort key.
	 *
	 * @throws NullPointerException for any absent input or extractor
	 */
	static <T> List<T> ordered(
			List<T> source,
			Sort sort,
			Function<T, String> displayName,
			Function<T, String> stableId,
			ToIntFunction<T> progress) {
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(sort, "sort");
		Objects.requireNonNull(displayName, "name");
		Objects.requireNonNull(stableId, "id");
		Objects.requireNonNull(progress, "progress");
		// Names are compared after stripping and lowercasing with the root locale. Ties fall back
		// to the stable id, so items with the same name keep a fixed order.
		Comparator<T> name = Comparator.comparing(
						(T item) -> displayName.apply(item).strip().toLowerCase(Locale.ROOT))
				.thenComparing(stableId);
		Comparator<T> order = sort == Sort.NAME
				? name
				: Comparator.comparingInt(progress).reversed().thenComparing(name);
		return source.stream().sorted(order).toList();
	}

	/**
	 * Returns every item sharing the smallest {@code requiredPoints} beyond {@code currentPoints}.
	 * An empty source or no larger threshold returns an empty list.
	 *
	 * @throws NullPointerException for an absent source or threshold extractor
	 */
	static <T> List<T> nextUnlocks(
			List<T> source,
			int currentPoints,
			ToIntFunction<T> requiredPoints) {
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(requiredPoints, "requiredPoints");
		// Negative points count as zero, so a required value of zero can never be next.
		int current = Math.max(0, currentPoints);
		// For example, with thresholds {10, 25, 25, 40} and 12 points, the smallest threshold
		// above 12 is 25, so both 25-point items are returned. Any match is at least 1, so -1
		// safely means none.
		int requirement = source.stream()
				.mapToInt(requiredPoints)
				.filter(required -> required > current)
				.min()
				.orElse(-1);
		if (requirement < 0) {
			return List.of();
		}
		return source.stream()
				.filter(item -> requiredPoints.applyAsInt(item) == requirement)
				.toList();
	}

	/** Layout of the visible volume cards and the bonus strip below them. */
	record VolumeRail(
			int x,
			int y,
			int width,
			int cardHeight,
			int visibleCards,
			int bonusY,
			int bonusHeight) {
		/** Top y for one visible row; preserves two-pixel row separation. */
		int cardY(int row) {
			// Rows outside the visible range throw instead of returning off-rail coordinates.
			if (row < 0 || row >= visibleCards) {
				throw new IllegalArgumentException("visible volume row");
			}
			// For example, row 2 with cards 20 high starts at y + 44, because each earlier row
			// adds its height plus a 2-pixel gap.
			return y + row * (cardHeight + 2);
		}
	}

	/**
	 * Fits 3-7 tier buttons and the bonus strip within {@code availableHeight}.
	 *
	 * @throws IllegalArgumentException for a non-positive width or too little height
	 */
	static VolumeRail volumeRail(
			int x,
			int contentY,
			int width,
			int availableHeight,
			boolean wideBonus) {
		// 120 is the smallest height allowed.
		if (width < 1 || availableHeight < 120) {
			throw new IllegalArgumentException("archive panel is too small");
		}
		int tabBand = 26;
		int bonusHeight = 28;
		int separation = 2;
		int railY = contentY + tabBand;
		// The rail space is the height minus the tab band, the bonus strip and 3 + 4 pixels of
		// padding, which is availableHeight - 61. For example, 200 leaves 139.
		int available = availableHeight - tabBand - 3 - bonusHeight - 4;
		// A wide bonus strip asks for slightly taller rows.
		int rowHeight = wideBonus ? 26 : 25;
		// Continuing the example, (139 + 2) / 25 = 5 cards of (139 - 8) / 5 = 26 pixels. At the
		// 120 minimum, (59 + 2) / 25 = 2, which is raised to 3 cards of 18 pixels.
		int visibleCards = Math.min(7, Math.max(3, (available + separation) / rowHeight));
		int cardHeight = (available - (visibleCards - 1) * separation) / visibleCards;
		return new VolumeRail(
				x,
				railY,
				width,
				cardHeight,
				visibleCards,
				railY + visibleCards * cardHeight + (visibleCards - 1) * separation + 4,
				bonusHeight);
	}
}
