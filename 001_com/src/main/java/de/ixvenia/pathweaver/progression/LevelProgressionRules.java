/*
 * The character level curve. Level 1 is the start; reaching level n + 1 from level n takes
 * STEP * n XP, so the XP needed for a level grows linearly and the lifetime XP for a level
 * quadratically. Every level above 1 earns one level point. Lifetime XP is capped at the XP that
 * reaches MAX_LEVEL.
 */
package de.ixvenia.pathweaver.progression;

public final class LevelProgressionRules {
    public static final int MAX_LEVEL = 60;
    static final long STEP = 250L;
    /** Lifetime XP at which MAX_LEVEL is reached; awards never raise lifetime XP above it. */
    public static final long MAX_LIFETIME_XP = xpToReach(MAX_LEVEL);

    private LevelProgressionRules() {}

    /** Lifetime XP needed to reach the level (0 for level 1 and below). */
    public static long xpToReach(int level) {
        int clamped = Math.clamp(level, 1, MAX_LEVEL);
        return STEP * (clamped - 1L) * clamped / 2L;
    }

    /** XP from the start of this level to the next one; 0 at or above the maximum level. */
    public static long xpForNextLevel(int level) {
        return level < 1 || level >= MAX_LEVEL ? 0L : STEP * level;
    }

    public static int level(long lifetimeXp) {
        int level = 1;
        while (level < MAX_LEVEL && lifetimeXp >= xpToReach(level + 1)) level++;
        return level;
    }

    /** One level point for every level above the first. */
    public static int earnedLevelPoints(int level) {
        return Math.max(0, level - 1);
    }

    public static Progress progress(long lifetimeXp) {
        int level = level(lifetimeXp);
        long next = xpForNextLevel(level);
        long inLevel = Math.max(0L, Math.min(lifetimeXp, MAX_LIFETIME_XP) - xpToReach(level));
        return new Progress(level, inLevel, next);
    }

    /**
     * The outcome of raising lifetime XP from beforeXp to afterXp: the target is capped at
     * MAX_LIFETIME_XP and never falls below beforeXp.
     */
    public static Award award(long beforeXp, long afterXp) {
        long before = Math.clamp(beforeXp, 0L, MAX_LIFETIME_XP);
        long after = Math.clamp(Math.max(afterXp, before), before, MAX_LIFETIME_XP);
        return new Award(before, after, level(before), level(after));
    }

    public record Award(long beforeXp, long afterXp, int levelBefore, int levelAfter) {
        public long acceptedXp() {
            return afterXp - beforeXp;
        }

        public int levelsGained() {
            return levelAfter - levelBefore;
        }
    }

    public record Progress(int level, long xpInLevel, long xpForNextLevel) {
        public boolean atMaximumLevel() {
            return xpForNextLevel <= 0L;
        }

        public double fraction() {
            return atMaximumLevel() ? 1.0D : Math.clamp((double) xpInLevel / xpForNextLevel, 0.0D, 1.0D);
        }
    }
}
