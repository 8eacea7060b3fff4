// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.combat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** b7_core's melee cadence; without its cadence state the multiplier is 1. */
public final class MeleeCadenceService {
    private MeleeCadenceService() {
    }

    public static double multiplier(ItemStack stack, ServerPlayer player) {
        return 1.0;
    }

    public static void refresh(ServerPlayer player) {
    }
}
