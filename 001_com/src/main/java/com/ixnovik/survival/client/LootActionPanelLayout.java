/*
 * Finds where the loot action panel can sit without covering the player's area or other on-screen
 * areas. Size variants are tried from largest to smallest, horizontal ones first. For each
 * variant, candidate x and y values come from the screen margins and from the edges of every
 * occupied area. Every x/y pair is tested for staying inside the margins and clearing all occupied
 * areas, and the lowest-scoring fit is kept. The first variant with any fit wins, and null means
 * nothing fits.
 */
package com.ixnovik.survival.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Pure anchor selection for the loot action panel beside the player's area. */
record LootActionPanelLayout(int x, int y, int width, int height, Presentation presentation) {
	private static final int MARGIN = 2;
	private static final int GAP = 2;
	/**
	 * The order matters, because `fit` returns the first variant that fits anywhere.
	 */
	private static final List<Variant> VARIANTS = List.of(
			new Variant(202, 49, Presentation.HORIZONTAL),
			new Variant(160, 49, Presentation.HORIZONTAL),
			new Variant(112, 49, Presentation.HORIZONTAL),
			new Variant(64, 94, Presentation.VERTICAL),
			new Variant(48, 94, Presentation.VERTICAL));

	enum Presentation {
		HORIZONTAL,
		VERTICAL
	}

	record Area(int x, int y, int width, int height) {
		Area {
			if (width < 0 || height < 0) {
				throw new IllegalArgumentException("negative area size");
			}
		}

		int right() {
			return x + width;
		}

		int bottom() {
			return y + height;
		}

		boolean intersects(Area other) {
			// The comparisons are strict, so areas that only share an edge do not intersect.
			return x < other.right()
					&& right() > other.x()
					&& y < other.bottom()
					&& bottom() > other.y();
		}

		Area expanded(int margin) {
			// Grows the area by the margin on every side, so width and height each increase by
			// twice the margin.
			return new Area(x - margin, y - margin, width + margin * 2, height + margin * 2);
		}
	}

	private record Variant(int width, int height, Presentation presentation) {
	}

	/** Returns the nearest collision-free slot, or {@code null} when none fits. */
	static @Nullable LootActionPanelLayout fit(
			int screenWidth,
			int screenHeight,
			Area player,
			List<Area> screenCollisions) {
		// The screen must be wider and taller than both margins, and the player's area must be
		// non-empty.
		if (screenWidth <= MARGIN * 2
				|| screenHeight <= MARGIN * 2
				|| player.width() <= 0
				|| player.height() <= 0) {
			return null;
		}
		var occupied = new ArrayList<Area>();
		occupied.add(player);
		for (Area collision : screenCollisions) {
			// Null and empty areas are ignored, so they never block a slot.
			if (collision != null && collision.width() > 0 && collision.height() > 0) {
				occupied.add(collision);
			}
		}
		for (Variant variant : VARIANTS) {
			LootActionPanelLayout candidate = bestCandidate(
					screenWidth, screenHeight, player, occupied, variant);
			if (candidate != null) {
				return candidate;
			}
		}
		return null;
	}

	private static @Nullable LootActionPanelLayout bestCandidate(
			int screenWidth,
			int screenHeight,
			Area player,
			List<Area> occupied,
			Variant variant) {
		// A variant larger than the screen minus its margins cannot fit anywhere, so it is skipped
		// before any anchors are built.
		if (variant.width() > screenWidth - MARGIN * 2 || variant.height() > screenHeight - MARGIN * 2) {
			return null;
		}
		// Linked sets drop duplicate coordinates but keep insertion order. That order settles
		// ties, because only a strictly lower score replaces the best.
		var xValues = new LinkedHashSet<Integer>();
		var yValues = new LinkedHashSet<Integer>();
		// The x candidates are both screen margins, a gap to the left or right of the player, and
		// alignment with the player's left or right edge. The y candidates follow the same
		// pattern.
		addAnchors(xValues,
				MARGIN,
				screenWidth - MARGIN - variant.width(),
				player.x() - GAP - variant.width(),
				player.right() + GAP,
				player.x(),
				player.right() - variant.width());
		addAnchors(yValues,
				MARGIN,
				screenHeight - MARGIN - variant.height(),
				player.y() - GAP - variant.height(),
				player.bottom() + GAP,
				player.y(),
				player.bottom() - variant.height());
		// The player is also in the occupied list, so its anchors are added again here. The sets
		// absorb the duplicates.
		for (Area collision : occupied) {
			addAnchors(xValues,
					collision.x() - GAP - variant.width(),
					collision.right() + GAP,
					collision.x(),
					collision.right() - variant.width());
			addAnchors(yValues,
					collision.y() - GAP - variant.height(),
					collision.bottom() + GAP,
					collision.y(),
					collision.bottom() - variant.height());
		}

		LootActionPanelLayout best = null;
		long bestScore = Long.MAX_VALUE;
		for (int y : yValues) {
			for (int x : xValues) {
				var candidate = new Area(x, y, variant.width(), variant.height());
				if (!inside(candidate, screenWidth, screenHeight)
						|| intersectsAny(candidate, occupied)) {
					continue;
				}
				long score = score(candidate, player);
				if (score < bestScore) {
					bestScore = score;
					best = new LootActionPanelLayout(
							x, y, variant.width(), variant.height(), variant.presentation());
				}
			}
		}
		return best;
	}

	private static void addAnchors(
			Set<Integer> target,
			int... canonicalFallbacks) {
		for (int value : canonicalFallbacks) {
			target.add(value);
		}
	}

	private static boolean inside(Area candidate, int screenWidth, int screenHeight) {
		return candidate.x() >= MARGIN
				&& candidate.y() >= MARGIN
				&& candidate.right() <= screenWidth - MARGIN
				&& candidate.bottom() <= screenHeight - MARGIN;
	}

	private static boolean intersectsAny(Area candidate, List<Area> occupied) {
		for (Area area : occupied) {
			// Both MARGIN and GAP are 2, so a candidate placed one gap away touches the expanded
			// box exactly and still passes. With player.right = 100, a candidate at x = 102 does
			// not overlap, because 102 < 102 is false.
			if (candidate.intersects(area.expanded(MARGIN))) {
				return true;
			}
		}
		return false;
	}

	private static long score(Area candidate, Area player) {
		// Distance counts only the empty space between the two boxes on each axis, and it is 0
		// where their spans overlap.
		int horizontalDistance = candidate.right() <= player.x()
				? player.x() - candidate.right()
				: candidate.x() >= player.right() ? candidate.x() - player.right() : 0;
		int verticalDistance = candidate.bottom() <= player.y()
				? player.y() - candidate.bottom()
				: candidate.y() >= player.bottom() ? candidate.y() - player.bottom() : 0;
		// Side preference, from most to least preferred, is right of the player, then left, then
		// below, then everything else.
		int side = candidate.x() >= player.right()
				? 0
				: candidate.right() <= player.x() ? 1 : candidate.y() >= player.bottom() ? 2 : 3;
		// Closeness to the player's top-right corner breaks ties within a side.
		int anchorDistance = Math.abs(candidate.y() - player.y()) + Math.abs(
				candidate.x() - player.right());
		// The weights rank distance first, then side, then anchor distance. For example, a slot 2
		// pixels right of the player and level with its top scores 2 * 100000 + 0 + 2 = 200002.
		return (horizontalDistance + verticalDistance) * 100_000L
				+ side * 10_000L
				+ anchorDistance;
	}
}
