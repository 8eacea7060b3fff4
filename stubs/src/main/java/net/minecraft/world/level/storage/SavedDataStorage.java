// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import java.nio.file.Path;
import net.minecraft.resources.Identifier;

/** A level's saved data, by type. */
public class SavedDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> type.constructor().get());
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        return (T) cache.get(type);
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
    }

    // The file of one saved data id, invoked by b7_survival's workbench journal access: where it would
    // lie in the level's data folder (the stand-in writes no files, so it never exists).
    private Path getDataFile(Identifier id) { return Path.of("data", id.getNamespace(), id.getPath() + ".dat"); }
}
