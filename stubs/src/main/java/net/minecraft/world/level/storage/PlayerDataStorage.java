// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage;

import java.io.File;

/** Where a server keeps its players' saved data: their folder in the world folder. */
public class PlayerDataStorage {
    private final File playerDir = new File("world", "playerdata");

    public File getPlayerDir() { return playerDir; }
}
