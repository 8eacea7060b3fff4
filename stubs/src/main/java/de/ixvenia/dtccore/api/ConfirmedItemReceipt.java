// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Items a player has confirmably received; listeners (b7_core's missions) are told of each. */
public final class ConfirmedItemReceipt {
    private static final List<Listener> LISTENERS = new ArrayList<>();

    private ConfirmedItemReceipt() {
    }

    @FunctionalInterface
    public interface Listener {
        void acquired(ServerPlayer player, ItemStack prototype, int count);
    }

    public static synchronized void registerListener(Listener listener) {
        LISTENERS.add(listener);
    }

    public static synchronized void confirmedPlayerAcquisition(ServerPlayer player, ItemStack prototype, int count) {
        if (count <= 0) return;
        for (Listener listener : LISTENERS) listener.acquired(player, prototype, count);
    }
}
