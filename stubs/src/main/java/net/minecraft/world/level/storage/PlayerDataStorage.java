// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;

/**
 * Where a server keeps its players' saved data: their folder in the world folder. The stand-in
 * keeps each saved record in memory, by the player's UUID, and writes no file.
 */
public class PlayerDataStorage {
    private final File playerDir = new File("world", "playerdata");
    private final Map<UUID, CompoundTag> records = new ConcurrentHashMap<>();

    public File getPlayerDir() { return playerDir; }

    /** Saves the player's record (a leaving player's). */
    public void save(Player player) {
        var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
        player.saveWithoutId(output);
        records.put(player.getUUID(), output.buildResult());
    }

    /** Loads the saved record of a player with this UUID into the joining player; false when there is none. */
    public boolean load(Player player) {
        CompoundTag record = records.get(player.getUUID());
        if (record == null) return false;
        player.load(TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), record));
        return true;
    }
}
