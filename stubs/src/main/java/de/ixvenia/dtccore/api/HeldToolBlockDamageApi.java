// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.blockhp.BlockMaterial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Factors on the block damage of a held tool; each registered reader multiplies in, 1 with none. */
public final class HeldToolBlockDamageApi {
    private static final List<Reader> READERS = new ArrayList<>();

    private HeldToolBlockDamageApi() {
    }

    @FunctionalInterface
    public interface Reader {
        double factor(ServerPlayer player, ItemStack stack, BlockState state, BlockMaterial material);
    }

    public static synchronized void registerReader(Reader reader) {
        READERS.add(reader);
    }

    public static synchronized double factor(ServerPlayer player, ItemStack stack, BlockState state, BlockMaterial material) {
        double factor = 1D;
        for (Reader reader : READERS) factor *= reader.factor(player, stack, state, material);
        return factor;
    }
}
