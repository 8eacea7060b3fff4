/*
 * Read-only view over an NBT compound that decodes its entries with Codecs. The constructor picks
 * plain NbtOps when no lookup is given and a serialization context built from the lookup
 * otherwise, and that ops object is reused for every read and passed on to child views. Codec
 * reads log failures and fall back to partial results or empty Optionals, and the typed getters
 * delegate to NbtPort on the same compound.
 */
package com.ixnovik.survival.port;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import org.slf4j.Logger;

public final class ValueInput {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final CompoundTag input;
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;

    private ValueInput(CompoundTag input, HolderLookup.Provider lookup) {
        this.input = input;
        this.lookup = lookup;
        // A null lookup is kept and passed on to children, so lookup() may return null.
        this.ops = lookup == null
                ? NbtOps.INSTANCE
                : lookup.createSerializationContext(NbtOps.INSTANCE);
    }

    public static ValueInput of(CompoundTag tag, HolderLookup.Provider lookup) {
        // A null tag becomes an empty compound, so every read then returns empty or the default.
        return new ValueInput(tag == null ? new CompoundTag() : tag, lookup);
    }

    public CompoundTag tag() {
        return input;
    }

    public Set<String> keySet() {
        return input.getAllKeys();
    }

    public Optional<Tag> readTag(String key) {
        return Optional.ofNullable(input.get(key));
    }

    public HolderLookup.Provider lookup() {
        return lookup;
    }

    private <T> Optional<T> unpack(String key, DataResult<T> result) {
        // A partial result still counts as success after a warning, and only a total failure gives
        // empty.
        return result.resultOrPartial(error -> LOGGER.warn("Failed to read {}: {}", key, error));
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        final Tag tag = input.get(key);
        // An absent key gives empty without a log; only a value that is present but cannot be
        // decoded is reported.
        return tag == null ? Optional.empty() : unpack(key, codec.parse(ops, tag));
    }

    public <T> Optional<T> read(MapCodec<T> codec) {
        // Treats the whole compound as the map, so fields come from top-level keys, and failures
        // are logged under the name "map".
        return unpack("map", ops.getMap(input).flatMap(map -> codec.decode(ops, map)));
    }

    public Optional<ValueInput> child(String key) {
        // A present key that holds a non-compound tag is treated as absent.
        return input.get(key) instanceof CompoundTag compound
                ? Optional.of(new ValueInput(compound, lookup))
                : Optional.empty();
    }

    public ValueInput childOrEmpty(String key) {
        // The empty fallback child is detached and is not added to this compound.
        return child(key).orElseGet(() -> new ValueInput(new CompoundTag(), lookup));
    }

    public boolean getBooleanOr(String key, boolean defaultValue) {
        return NbtPort.getBooleanOr(input, key, defaultValue);
    }

    public byte getByteOr(String key, byte defaultValue) {
        return NbtPort.getByteOr(input, key, defaultValue);
    }

    public Optional<Integer> getInt(String key) {
        return NbtPort.getInt(input, key);
    }

    public int getIntOr(String key, int defaultValue) {
        return NbtPort.getIntOr(input, key, defaultValue);
    }

    public Optional<Long> getLong(String key) {
        return NbtPort.getLong(input, key);
    }

    public long getLongOr(String key, long defaultValue) {
        return NbtPort.getLongOr(input, key, defaultValue);
    }

    public float getFloatOr(String key, float defaultValue) {
        return NbtPort.getFloatOr(input, key, defaultValue);
    }

    public double getDoubleOr(String key, double defaultValue) {
        return NbtPort.getDoubleOr(input, key, defaultValue);
    }

    public Optional<String> getString(String key) {
        return NbtPort.getString(input, key);
    }

    public String getStringOr(String key, String defaultValue) {
        return NbtPort.getStringOr(input, key, defaultValue);
    }

    public Optional<int[]> getIntArray(String key) {
        return NbtPort.getIntArray(input, key);
    }
}
