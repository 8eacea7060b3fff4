/*
 * Applies one book read to an immutable data snapshot without changing the input. It reports
 * whether anything changed and the series count before and after the read.
 */
package com.ixnovik.survival.specialbook;

import java.util.Objects;

/** Pure helper that applies a read to a Special Book data snapshot. */
public final class SpecialBookReadTransaction {
    private SpecialBookReadTransaction() {}

    public static Result apply(SpecialBookData before, SpecialBookId id) {
        Objects.requireNonNull(before, "before");
        Objects.requireNonNull(id, "id");
        int oldCount = before.count(id.series());
        var after = before.learn(id);
        int newCount = after.count(id.series());
        // `learned` depends on `learn` returning a different instance. `completionUnlocked` is
        // true only on the read that moves the series count from below 7 to exactly 7. Repeating
        // that read does not unlock completion again.
        return new Result(after != before, before, after, id, oldCount, newCount,
                oldCount < 7
                        && newCount == 7);
    }

    /** Outcome of a read: the snapshots before and after, plus series progress. */
    public record Result(
            boolean learned,
            SpecialBookData before,
            SpecialBookData after,
            SpecialBookId id,
            int oldSeriesCount,
            int newSeriesCount,
            boolean completionUnlocked) {}
}
