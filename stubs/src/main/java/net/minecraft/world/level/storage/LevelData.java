// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage;

/** What a level keeps about its world: whether it is hardcore. */
public interface LevelData {
    default boolean isHardcore() {
        return false;
    }
}
