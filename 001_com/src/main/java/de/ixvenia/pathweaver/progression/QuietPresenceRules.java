/*
 * Quiet presence: sneaking gets faster with the rank, and in the dark a sneaking player is harder
 * for mobs to see. Ranks run 0 to 5; rank 0 has no effect.
 */
package de.ixvenia.pathweaver.progression;

public final class QuietPresenceRules {
    static final int MAX_RANK = 5;

    private QuietPresenceRules() {}

    /** ADD_MULTIPLIED_BASE sneak-speed bonus: 6% per rank. */
    public static double sneakBonus(int rank) {
        return 0.06D * Math.clamp(rank, 0, MAX_RANK);
    }

    /**
     * Visibility multiplier for raw light 0 to 9: up to 10% less per rank in full darkness, fading
     * out linearly towards light 9; brighter light and rank 0 leave visibility unchanged.
     */
    public static double visibilityFactor(int rank, int rawLight) {
        if (rank <= 0 || rawLight < 0 || rawLight > 9) return 1.0D;
        double darkness = (10 - rawLight) / 10.0D;
        return 1.0D - 0.10D * Math.clamp(rank, 0, MAX_RANK) * darkness;
    }
}
