/*
 * Exposes the raw hand-swing tick counter of a living entity through a static accessor.
 */
package com.ixnovik.survival.util;

import net.minecraft.world.entity.LivingEntity;

/** Reads the raw hand swing animation tick counter. */
public final class SwingStateView {
    private SwingStateView() {}

    public static int ticks(LivingEntity entity) {
        return entity.swingTime;
    }
}
