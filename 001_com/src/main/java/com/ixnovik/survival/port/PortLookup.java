/*
 * Chooses a HolderLookup.Provider: the level's m_9598_ result when a level is given, otherwise
 * AttachmentPort.lookup(), so callers may pass a null level.
 */
package com.ixnovik.survival.port;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.Level;

/**
 * Access to a {@link HolderLookup.Provider}.
 */
public final class PortLookup {

    private PortLookup() {
    }

    /**
     * Returns the lookup provider of the supplied level, or the one from
     * {@code AttachmentPort.lookup()} when {@code level == null}.
     */
    public static HolderLookup.Provider of(Level level) {
        return level != null ? level.m_9598_() : AttachmentPort.lookup();
    }
}
