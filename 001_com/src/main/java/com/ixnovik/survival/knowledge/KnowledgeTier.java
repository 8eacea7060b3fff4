/*
 * Maps a knowledge point total, clamped to 0 through 100, onto six ordered tiers with rising
 * thresholds. It also converts tier numbers to tiers and reports the points still missing for the
 * next tier.
 */
package com.ixnovik.survival.knowledge;

import java.util.Optional;

public enum KnowledgeTier {
    T1(1, 0),
    T2(2, 10),
    T3(3, 25),
    T4(4, 50),
    T5(5, 75),
    T6(6, 100);

    private final int number;
    private final int minimumPoints;

    KnowledgeTier(int number, int minimumPoints) {
        this.number = number;
        this.minimumPoints = minimumPoints;
    }

    public int number() {
        return this.number;
    }

    public int minimumPoints() {
        return this.minimumPoints;
    }

    public static KnowledgeTier fromPoints(int points) {
        // Clamping turns 150 into 100 and -5 into 0. The loop keeps the last tier whose threshold
        // is reached, so 30 points passes T1, T2 and T3 and yields T3.
        int bounded = Math.max(0, Math.min(100, points));
        KnowledgeTier tier = T1;
        for (KnowledgeTier candidate : KnowledgeTier.values()) {
            if (bounded >= candidate.minimumPoints) {
                tier = candidate;
            }
        }
        return tier;
    }

    public static KnowledgeTier fromNumber(int number) {
        if (number < 1 || number > 6) {
            throw new IllegalArgumentException("knowledge Tier must be from 1 through 6");
        }
        // Relies on declaration order matching the tier number, so T1 sits at index 0.
        return KnowledgeTier.values()[number - 1];
    }

    public Optional<KnowledgeTier> next() {
        return this == T6 ? Optional.empty() : Optional.of(KnowledgeTier.values()[this.ordinal() + 1]);
    }

    public int pointsUntilNext(int points) {
        // The top tier has no next tier and yields 0. For T3 at 30 points this returns 50 - 30 =
        // 20, and the result is never negative.
        return this.next().map(tier -> Math.max(0, tier.minimumPoints - points)).orElse(0);
    }
}
