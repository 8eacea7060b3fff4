/*
 * Kills at night may carry a percent bonus from b7_core's night quote: the base amount is raised by
 * that percent, rounded half up.
 */
package de.ixvenia.pathweaver.progression.kill;

public final class NightKillExperienceRules {
    private NightKillExperienceRules() {}

    public static int amount(int baseXp, int percent) {
        if (baseXp <= 0) return 0;
        long bonus = (baseXp * (long) Math.max(0, percent) + 50L) / 100L;
        return (int) Math.min(Integer.MAX_VALUE, baseXp + bonus);
    }
}
