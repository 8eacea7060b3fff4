/*
 * Write-side counterpart of ValueInput that fills a caller-supplied compound in place. Codec
 * writes use the same choice of ops as the reader, either plain NbtOps or a lookup-based context,
 * and skip the key with a warning when encoding gives no result. The put methods write directly,
 * and buildResult returns that same compound, so everything stored earlier is already in it.
 */
package com.ixnovik.survival.port;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import org.slf4j.Logger;

public final class ValueOutput {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final CompoundTag output;
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;

    private ValueOutput(CompoundTag output, HolderLookup.Provider lookup) {
        this.output = output;
        this.lookup = lookup;
        this.ops = lookup == null
                ? NbtOps.INSTANCE
                : lookup.createSerializationContext(NbtOps.INSTANCE);
    }

    public static ValueOutput of(CompoundTag tag, HolderLookup.Provider lookup) {
        return new ValueOutput(tag, lookup);
    }

    public HolderLookup.Provider lookup() {
        return lookup;
    }

    public CompoundTag buildResult() {
        return output;
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        // When encoding fails with no partial result the key is not written, so any earlier value
        // at that key stays.
        codec.encodeStart(ops, value)
                .resultOrPartial(error -> LOGGER.warn("Failed to store {}: {}", key, error))
                .ifPresent(tag -> output.put(key, tag));
    }

    /**
     * Null values are skipped, so the key stays absent instead of holding a marker.
     */
    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) {
            store(key, codec, value);
        }
    }

    public <T> void store(MapCodec<T> codec, T value) {
        codec.encoder().encodeStart(ops, value)
                .resultOrPartial(error -> LOGGER.warn("Failed to store map: {}", error))
                .ifPresent(tag -> {
                    // Only a compound encoding is merged into the top level; any other tag shape
                    // is dropped without a log.
                    if (tag instanceof CompoundTag compound) {
                        output.merge(compound);
                    }
                });
    }

    public void store(CompoundTag tag) {
        output.merge(tag);
    }

    public void putBoolean(String key, boolean value) {
        output.putBoolean(key, value);
    }

    public void putByte(String key, byte value) {
        output.putByte(key, value);
    }

    public void putShort(String key, short value) {
        output.putShort(key, value);
    }

    public void putInt(String key, int value) {
        output.putInt(key, value);
    }

    public void putLong(String key, long value) {
        output.putLong(key, value);
    }

    public void putFloat(String key, float value) {
        output.putFloat(key, value);
    }

    public void putDouble(String key, double value) {
        output.putDouble(key, value);
    }

    public void putString(String key, String value) {
        output.putString(key, value);
    }

    public void putIntArray(String key, int[] value) {
        output.putIntArray(key, value);
    }

    public ValueOutput child(String key) {
        // The nested compound is attached before any writes, so the child writes straight into
        // this output and an unused child still leaves an empty compound under key; a second call
        // for the same key replaces the first.
        final CompoundTag nested = new CompoundTag();
        output.put(key, nested);
        return new ValueOutput(nested, lookup);
    }

    public void discard(String key) {
        output.remove(key);
    }

    /**
     * True when nothing has been written yet, and also after discard has removed every key.
     */
    public boolean isEmpty() {
        return output.isEmpty();
    }
}
