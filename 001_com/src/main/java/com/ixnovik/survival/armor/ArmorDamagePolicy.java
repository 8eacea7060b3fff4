/*
 * Turns a player's armor totals into the fraction of incoming damage removed, bounded between 0
 * and 0.85.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.api.ArmorProtection;

final class ArmorDamagePolicy {
    private ArmorDamagePolicy() {
    }

    static float reduction(
            ArmorProtection protection,
            boolean fallDamage,
            boolean bypassesArmor,
            boolean fire,
            boolean freezing,
            boolean drowning
    ) {
        // Fall damage uses fall protection even if the source bypasses armor; fire, freezing and
        // drowning get none.
        if (fallDamage) return bounded(protection.fallProtection());
        if (bypassesArmor || fire || freezing || drowning) return 0.0F;
        return bounded(protection.physical());
    }

    private static float bounded(float value) {
        return Math.max(0.0F, Math.min(0.85F, value));
    }
}
