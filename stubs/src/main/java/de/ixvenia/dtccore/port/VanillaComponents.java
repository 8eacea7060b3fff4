// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.port;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/** The older port's access to vanilla item components. */
public final class VanillaComponents {
    private VanillaComponents() {
    }

    public static void setMaxDamage(ItemStack stack, int maxDamage) {
        stack.set(DataComponents.MAX_DAMAGE, maxDamage);
    }
}
