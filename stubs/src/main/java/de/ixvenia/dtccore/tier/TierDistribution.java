// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.tier;

import net.minecraft.util.RandomSource;

/** How tiers are rolled for found parts; the stand-in keeps no weighting and rolls the lowest tier. */
public final class TierDistribution {
    private TierDistribution() {
    }

    public static TieredToolSystem.Tier roll(RandomSource random) {
        return TieredToolSystem.Tier.of(TieredToolSystem.MIN_TIER);
    }
}
