/*
 * Records the block state at a position so code can compare the state captured at creation
 * (getState) with whatever the level holds now (getCurrentState), which reads the level again on
 * each call.
 */
package de.calsator.neofab.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** Der Zustand eines Blocks an einer Stelle, festgehalten vor einer Änderung. */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state) {
        this.dim = dim;
        this.level = level;
        // The position is frozen with immutable(), so a mutable position the caller keeps moving
        // after construction does not shift the snapshot.
        this.pos = pos.immutable();
        this.state = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        // Reads the state at once, so create must be called before the block is changed for
        // getState to hold the earlier state.
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos));
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** Der Zustand, der jetzt an der Stelle steht. */
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }
}
