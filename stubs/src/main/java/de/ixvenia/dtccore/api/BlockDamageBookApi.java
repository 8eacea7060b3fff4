// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Block damage bonuses that books grant; each registered reader adds its bonus to the factor 1. */
public final class BlockDamageBookApi {
    private static final List<Reader> READERS = new ArrayList<>();

    private BlockDamageBookApi() {
    }

    @FunctionalInterface
    public interface Reader {
        double bonus(ServerPlayer player, ItemStack tool, BlockState state);
    }

    public static synchronized void registerReader(Reader reader) {
        READERS.add(reader);
    }

    /** 1 plus every reader's bonus; exactly 1 with no reader. */
    public static synchronized double factor(ServerPlayer player, ItemStack tool, BlockState state) {
        double factor = 1D;
        for (Reader reader : READERS) factor += reader.bonus(player, tool, state);
        return factor;
    }
}
