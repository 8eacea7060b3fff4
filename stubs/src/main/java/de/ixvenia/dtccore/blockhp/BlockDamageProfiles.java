// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.blockhp;

import net.minecraft.world.item.ItemStack;

/** How tools damage blocks: armour penetration and durability cost per managed hit. */
public final class BlockDamageProfiles {
    public static final Profile PICKAXE = new Profile("pickaxe", 0.0, 1);
    public static final Profile SAW = new Profile("saw", 0.0, 1);
    /** What a hand or unprofiled tool does: no penetration, no durability cost. */
    public static final Profile NONE = new Profile("none", 0.0, 0);

    private BlockDamageProfiles() {
    }

    public record Profile(String id, double armorPenetration, int durabilityCost) {
    }

    public static Profile resolveManagedMelee(ItemStack tool) {
        return NONE;
    }
}
