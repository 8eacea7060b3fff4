// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.calsator.deko.bunker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Where the cells of a multi-block bunker door sit relative to its master block. */
public final class BunkerDoorShapes {
    private BunkerDoorShapes() {
    }

    /** The offset of the cell right, up and forward of the master for a door facing this way. */
    public static BlockPos cellOffset(Direction facing, int right, int up, int forward) {
        Direction side = facing.getClockWise();
        return new BlockPos(side.getStepX() * right + facing.getStepX() * forward, up,
                side.getStepZ() * right + facing.getStepZ() * forward);
    }
}
