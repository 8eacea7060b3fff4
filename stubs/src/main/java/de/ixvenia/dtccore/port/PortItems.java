// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.port;

import net.minecraft.world.item.ItemStack;

/** The older port's weapon table; without it no stack is a weapon and none declares a range. */
public final class PortItems {
    private PortItems() {
    }

    public static boolean isWeapon(ItemStack stack) {
        return false;
    }

    public static AttackRange attackRange(ItemStack stack) {
        return null;
    }
}
