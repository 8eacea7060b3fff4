/*
 * Describes one piece of world saved data through an id, a constructor for a fresh instance, a
 * Codec and an optional data-fix type, and adapts it to DimensionDataStorage. fileName derives the
 * storage key from the id, and factory hands the constructor and load to SavedData.Factory. The
 * static get, set and computeIfAbsent all use that same key, so reads and writes meet. The encoded
 * value sits under a single "value" entry of the compound.
 */
package com.ixnovik.survival.port;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;

public record SavedDataType<T extends SavedData>(
        ResourceLocation id,
        Supplier<T> constructor,
        Codec<T> codec,
        DataFixTypes dataFixType) {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Leaves out the data-fix type, and the resulting null is passed to the factory as is.
     */
    public SavedDataType(ResourceLocation id, Supplier<T> constructor, Codec<T> codec) {
        this(id, constructor, codec, null);
    }

    public String fileName() {
        // Slashes become underscores so the key is one flat name: b7_survival:a/b gives
        // b7_survival_a_b.
        return id.getNamespace() + "_" + id.getPath().replace('/', '_');
    }

    public SavedData.Factory<T> factory() {
        return new SavedData.Factory<>(constructor, this::load, dataFixType);
    }

    public T load(CompoundTag tag, HolderLookup.Provider lookup) {
        Tag sub = tag.get("value");
        if (sub == null) {
            // A missing entry yields a new default instance instead of an error.
            return constructor.get();
        }
        // On a codec error the message is logged and any partial result is kept; only when there
        // is none does a default instance take its place.
        return codec.parse(lookup.createSerializationContext(NbtOps.INSTANCE), sub)
                .resultOrPartial(error -> LOGGER.error("Failed to load saved data {}: {}", id, error))
                .orElseGet(constructor);
    }

    public CompoundTag save(T value, CompoundTag tag, HolderLookup.Provider lookup) {
        // If encoding yields nothing, the tag comes back without a "value" entry, and load would
        // then build a default instance.
        codec.encodeStart(lookup.createSerializationContext(NbtOps.INSTANCE), value)
                .resultOrPartial(error -> LOGGER.error("Failed to save saved data {}: {}", id, error))
                .ifPresent(encoded -> tag.put("value", encoded));
        return tag;
    }

    public static <T extends SavedData> T get(DimensionDataStorage storage, SavedDataType<T> type) {
        return storage.get(type.factory(), type.fileName());
    }

    public static <T extends SavedData> void set(DimensionDataStorage storage, SavedDataType<T> type, T value) {
        storage.set(type.fileName(), value);
    }

    public static <T extends SavedData> T computeIfAbsent(DimensionDataStorage storage, SavedDataType<T> type) {
        return storage.computeIfAbsent(type.factory(), type.fileName());
    }
}
