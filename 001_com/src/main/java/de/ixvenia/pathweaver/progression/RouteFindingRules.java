/*
 * Route finding: a stronger jump and softer landings. Each rank adds jump strength and takes half
 * a block off the counted fall distance and 5% off the fall damage multiplier. Ranks run 0 to 5.
 */
package de.ixvenia.pathweaver.progression;

public final class RouteFindingRules {
    static final int MAX_RANK = 5;

    private RouteFindingRules() {}

    /** ADD_MULTIPLIED_BASE jump-strength bonus: 3% per rank. */
    public static double jumpStrengthBonus(int rank) {
        return 0.03D * Math.clamp(rank, 0, MAX_RANK);
    }

    public static Landing landing(double distance, float damageMultiplier, int rank) {
        int clamped = Math.clamp(rank, 0, MAX_RANK);
        return new Landing(Math.max(0.0D, distance - 0.5D * clamped),
                damageMultiplier * (1.0F - 0.05F * clamped));
    }

    public record Landing(double distance, float damageMultiplier) {}
}
