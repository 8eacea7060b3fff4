/*
 * Applies one read to KnowledgeData and reports the points and tiers before and after in a Result,
 * without changing anything else.
 */
package com.ixnovik.survival.knowledge;

import java.util.Objects;

/** Reiner Zustandsübergang für einen einzelnen Lesevorgang. */
public final class KnowledgeReadTransaction {
	private KnowledgeReadTransaction() {
	}

	public static Result apply(KnowledgeData before, KnowledgeSeries series) {
		return applyCompletedRead(before, series, false);
	}

	/** Paketinterner Pfad; mit gesetztem Flag zählt der Vorgang zwei Punkte statt einem. */
	static Result applyCompletedRead(
			KnowledgeData before,
			KnowledgeSeries series,
			boolean completedConstruction) {
		Objects.requireNonNull(before, "before");
		Objects.requireNonNull(series, "series");
		int oldPoints = before.points(series);
		KnowledgeTier oldTier = before.tier(series);
		KnowledgeData after = before.addCompletedRead(series, completedConstruction);
		int newPoints = after.points(series);
		KnowledgeTier newTier = after.tier(series);
		// advanced compares by reference. It relies on addCompletedRead returning the same
		// instance when the series is full or the revision is at its maximum.
		return new Result(after != before, before, after, series, oldPoints, newPoints, oldTier, newTier);
	}

	public record Result(
			boolean advanced,
			KnowledgeData before,
			KnowledgeData after,
			KnowledgeSeries series,
			int oldPoints,
			int newPoints,
			KnowledgeTier oldTier,
			KnowledgeTier newTier) {
		/**
		 * True only when the tier number rose, e.g. when a +2 read crosses a tier threshold.
		 */
		public boolean tierUnlocked() {
			return newTier.number() > oldTier.number();
		}

		public boolean atMaximum() {
			return newPoints >= KnowledgeData.MAX_POINTS;
		}
	}
}
