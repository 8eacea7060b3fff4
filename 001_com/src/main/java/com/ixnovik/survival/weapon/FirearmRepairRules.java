/*
 * Decides whether a gun's durability state allows a kit repair, and whether experience repair is
 * blocked for a gun id.
 */
package com.ixnovik.survival.weapon;

public final class FirearmRepairRules {
    private FirearmRepairRules() {
    }

    public static boolean repairable(
            FirearmDurabilityData stamp,
            int quality,
            int maximum,
            int damage,
            int count,
            boolean unbreakable) {
        // Needs a non-pending stamp that matches the given quality and maximum, wear from 1 to
        // maximum, and a single breakable item. Zero wear leaves nothing to repair.
        return stamp != null
                && !stamp.pending()
                && quality == stamp.quality()
                && maximum == stamp.maximum()
                && damage > 0
                && damage <= maximum
                && count == 1
                && !unbreakable;
    }

    public static boolean blocksXpRepair(String gunId) {
        return FirearmDurabilityRules.supports(gunId);
    }
}
