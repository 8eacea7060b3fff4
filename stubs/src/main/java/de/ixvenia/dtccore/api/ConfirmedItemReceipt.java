// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Items a player has confirmably received, reported to b7_core (its missions count them); none listen here. */
public final class ConfirmedItemReceipt {
    private ConfirmedItemReceipt() {
    }

    public static void confirmedPlayerAcquisition(ServerPlayer player, ItemStack prototype, int count) {
    }
}
