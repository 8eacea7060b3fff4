/*
 * A kill by the owner's electrical trap earns part of the base kill XP: a quarter at workshop
 * rank 0 and 15 points more per rank, up to the full amount at rank 5.
 */
package de.ixvenia.pathweaver.progression.kill;

public final class ElectricalTrapExperienceRules {
    private ElectricalTrapExperienceRules() {}

    public static int amount(int baseXp, int workshopRank) {
        if (baseXp <= 0) return 0;
        int percent = Math.min(100, 25 + 15 * Math.clamp(workshopRank, 0, 5));
        return Math.max(1, baseXp * percent / 100);
    }
}
