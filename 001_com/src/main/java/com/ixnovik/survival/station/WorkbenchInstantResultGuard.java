/*
 * Keeps the workbench lockpick out of instant craft results: the lockpick is only made at a
 * workbench through WorkbenchLockpickOwner, so a grid that would offer it offers nothing.
 */
package com.ixnovik.survival.station;

import net.minecraft.world.item.ItemStack;

public final class WorkbenchInstantResultGuard {
    private WorkbenchInstantResultGuard() {
    }

    /** The result itself, or EMPTY when it is a lockpick. */
    public static ItemStack filter(ItemStack result) {
        return WorkbenchLockpickOwner.blocksInstant(null, result) ? ItemStack.EMPTY : result;
    }
}
