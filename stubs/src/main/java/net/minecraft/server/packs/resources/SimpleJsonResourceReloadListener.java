// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/** Decodes every JSON file under one directory with a codec, keyed by file id. */
public abstract class SimpleJsonResourceReloadListener<T> extends SimplePreparableReloadListener<Map<Identifier, T>> {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    @Override
    protected Map<Identifier, T> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, T> result = new HashMap<>();
        scanDirectory(manager, lister, codec, result);
        return result;
    }

    public static <T> void scanDirectory(ResourceManager manager, FileToIdConverter lister, Codec<T> codec,
            Map<Identifier, T> result) {
        for (Map.Entry<Identifier, Resource> entry : lister.listMatchingResources(manager).entrySet()) {
            Identifier file = entry.getKey();
            Identifier id = lister.fileToId(file);
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                // This stub always decodes with plain JsonOps, unlike Minecraft's scanDirectory,
                // which takes the DynamicOps as a parameter so that registry-aware ops can be
                // passed in.
                codec.parse(JsonOps.INSTANCE, json)
                        .ifSuccess(value -> {
                            if (result.putIfAbsent(id, value) != null) {
                                throw new IllegalStateException("Duplicate data file ignored with ID " + id);
                            }
                        })
                        .ifError(error -> LOGGER.error("Couldn't parse data file '{}' from '{}': {}", id, file, error.message()));
            } catch (IllegalArgumentException | IOException | JsonParseException e) {
                LOGGER.error("Couldn't parse data file '{}' from '{}'", id, file, e);
            }
        }
    }
}
