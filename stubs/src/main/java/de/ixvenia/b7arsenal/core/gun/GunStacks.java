// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.core.gun;

import de.ixvenia.b7arsenal.core.data.GunDef;

import net.minecraft.world.item.ItemStack;

/** Reads gun values off stacks. */
public final class GunStacks {
    private GunStacks() {
    }

    /** The magazine capacity of this gun (its definition's; attachments are b7_arsenal's own). */
    public static int capacity(ItemStack stack, GunDef gun) {
        return gun.capacity;
    }
}
