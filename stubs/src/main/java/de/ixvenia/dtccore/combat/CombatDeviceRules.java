// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.combat;

import net.minecraft.world.item.ItemStack;

/** b7_core's combat device rules; without its device table no item is a motor glaive and ranks add nothing. */
public final class CombatDeviceRules {
    private CombatDeviceRules() {
    }

    public static boolean motorGlaive(String itemId) {
        return false;
    }

    public static boolean motorGlaive(ItemStack stack) {
        return false;
    }

    /** The amount after the device rank's share of the basis is appended; unchanged here. */
    public static float append(float amount, double basis, int rank) {
        return amount;
    }

    public static double tempoBonus(int rank) {
        return 0.0;
    }
}
