/*
 * Base for reload listeners that decode every matching JSON resource with a Codec into a map keyed
 * by id, then hand that map to the subclass's apply. prepare builds a fresh map on each reload.
 * Files that fail to read, parse or decode are logged and left out, so apply sees only decoded
 * values.
 */
package com.ixnovik.survival.port;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public abstract class CodecJsonReloadListener<T> extends SimplePreparableReloadListener<Map<ResourceLocation, T>> {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected CodecJsonReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    @Override
    protected Map<ResourceLocation, T> prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, T> result = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry : this.lister.listMatchingResources(resourceManager).entrySet()) {
            ResourceLocation resourcePath = entry.getKey();
            // fileToId strips the lister's prefix and extension. For example, with prefix foo/ and
            // extension .json, ns:foo/a/b.json becomes ns:a/b.
            ResourceLocation fileId = this.lister.fileToId(resourcePath);
            // try-with-resources closes the reader even when parsing throws.
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                // Decode errors arrive as a DataResult error that ifError logs, not as an
                // exception.
                this.codec
                        .parse(JsonOps.INSTANCE, json)
                        .ifSuccess(value -> {
                            // putIfAbsent keeps the first value. A second decoded file with the
                            // same id throws IllegalStateException, which the catch below does not
                            // cover, so the exception leaves prepare.
                            if (result.putIfAbsent(fileId, value) != null) {
                                throw new IllegalStateException("Duplicate data file ignored with ID " + fileId);
                            }
                        })
                        .ifError(error -> LOGGER.error("Couldn't parse data file '{}' from '{}': {}", fileId, resourcePath, error));
            } catch (IllegalArgumentException | IOException | JsonParseException ex) {
                // Covers I/O failures and malformed JSON; the file is skipped and the loop
                // continues with the next one.
                LOGGER.error("Couldn't parse data file '{}' from '{}'", fileId, resourcePath, ex);
            }
        }
        return result;
    }

    /**
     * Receives the map that prepare built for this reload.
     */
    @Override
    protected abstract void apply(Map<ResourceLocation, T> object, ResourceManager resourceManager, ProfilerFiller profiler);
}
