// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

/** Which weapons b7_core grants this effect to, and for how long per rank; without b7_core's weapon table none. */
public final class HeavyAreaImpactRules {
    private HeavyAreaImpactRules() {
    }

    public static boolean supported(String itemId) {
        return false;
    }

    /** Duration in ticks for a rank; 0 means no effect. */
    public static int duration(int rank) {
        return 0;
    }
}
