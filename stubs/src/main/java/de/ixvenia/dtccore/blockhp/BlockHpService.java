// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.blockhp;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;

/** b7_core's server side of block HP; mining starts arrive here (b7_survival hooks in by mixin). */
public final class BlockHpService {
    private BlockHpService() {
    }

    public static void handleMiningStart(ServerPlayer player, BlockPos pos, Direction direction, int packetSequence) {
    }
}
