// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.blockhp;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Looks up a block's HP profile; without b7_core's profile data no block has one. */
public final class BlockHpProfiles {
    private BlockHpProfiles() {
    }

    public static BlockHpProfile resolve(BlockState state, Level level, BlockPos pos) {
        return null;
    }
}
