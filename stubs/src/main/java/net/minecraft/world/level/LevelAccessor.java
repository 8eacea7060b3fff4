// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;

/** A level that can be read and changed. */
public interface LevelAccessor extends LevelReader, ScheduledTickAccess {
    RandomSource getRandom();

    MinecraftServer getServer();
}
