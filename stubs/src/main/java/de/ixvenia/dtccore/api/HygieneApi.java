// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Blood on hands and butchering tools. b7_core marks them while butchering, which is its own;
 * here nothing is bloody, so there is nothing to wash off.
 */
public final class HygieneApi {
    private HygieneApi() {
    }

    public static boolean isBloody(ServerPlayer player) {
        return false;
    }

    /** Washes the player's hands; true when they were bloody. */
    public static boolean clearBloody(ServerPlayer player) {
        return false;
    }

    public static boolean isButcheringToolBloody(ItemStack tool) {
        return false;
    }

    /** Washes the tool; true when it was bloody. */
    public static boolean clearButcheringToolBlood(ItemStack tool) {
        return false;
    }
}
