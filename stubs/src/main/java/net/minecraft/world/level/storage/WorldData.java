// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage;

import java.util.UUID;

/** A world's saved settings. */
public interface WorldData {
    /** The owner of a single-player world, or null. */
    UUID getSinglePlayerUUID();

    boolean isHardcore();
}
