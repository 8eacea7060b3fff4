// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage;

/** Where a server keeps its players' saved data. */
public class PlayerDataStorage {
}
