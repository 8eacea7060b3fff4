/*
 * Declares how to look up the workbench position a crafting context is bound to, and how to test
 * it against a given position.
 */
package com.ixnovik.survival.station;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Exposes the workbench position a crafting context is bound to. */
public interface WorkbenchCraftingAccess {
    Optional<BlockPos> dtc$workbenchPosition(ServerLevel level);

    boolean dtc$workbenchAt(ServerLevel level, BlockPos pos);
}
