/*
 * Reads CompoundTag values by key with a type check on the stored tag. A missing key and a key of
 * the wrong tag type both yield Optional.empty or the caller's fallback rather than an exception.
 * Numeric getters accept any NumericTag and convert it to the requested width, so an int stored
 * under a key can be read as a byte, long or double.
 */
package com.ixnovik.survival.port;

import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * {@link CompoundTag} helpers offering {@code Optional}-returning and default-taking accessors that
 * check the stored tag's type.
 */
public final class NbtPort {
    private NbtPort() {}

    public static Set<String> keySet(CompoundTag tag) {
        return tag.getAllKeys();
    }

    public static Optional<Tag> getOptional(CompoundTag tag, String key) {
        // Unlike the typed getters, this does no type check; only a missing key gives empty.
        return Optional.ofNullable(tag.get(key));
    }

    private static Optional<Number> number(CompoundTag tag, String key) {
        // The boxed Number comes straight from the stored tag, without conversion to a chosen
        // width.
        return tag.get(key) instanceof NumericTag numberTag ? Optional.of(numberTag.getAsNumber()) : Optional.empty();
    }

    public static Optional<Byte> getByte(CompoundTag tag, String key) {
        // Wider values are narrowed, so an int tag holding 300 reads as byte 44.
        return tag.get(key) instanceof NumericTag numberTag ? Optional.of(numberTag.getAsByte()) : Optional.empty();
    }

    public static Optional<Short> getShort(CompoundTag tag, String key) {
        return tag.get(key) instanceof NumericTag numberTag ? Optional.of(numberTag.getAsShort()) : Optional.empty();
    }

    public static Optional<Integer> getInt(CompoundTag tag, String key) {
        return tag.get(key) instanceof NumericTag numberTag ? Optional.of(numberTag.getAsInt()) : Optional.empty();
    }

    public static Optional<Long> getLong(CompoundTag tag, String key) {
        return tag.get(key) instanceof NumericTag numberTag ? Optional.of(numberTag.getAsLong()) : Optional.empty();
    }

    public static Optional<Float> getFloat(CompoundTag tag, String key) {
        return tag.get(key) instanceof NumericTag numberTag ? Optional.of(numberTag.getAsFloat()) : Optional.empty();
    }

    public static Optional<Double> getDouble(CompoundTag tag, String key) {
        return tag.get(key) instanceof NumericTag numberTag ? Optional.of(numberTag.getAsDouble()) : Optional.empty();
    }

    public static Optional<Boolean> getBoolean(CompoundTag tag, String key) {
        // Any nonzero byte is true after narrowing, so an int tag holding 256 narrows to 0 and
        // reads as false.
        return tag.get(key) instanceof NumericTag numberTag ? Optional.of(numberTag.getAsByte() != 0) : Optional.empty();
    }

    public static Optional<String> getString(CompoundTag tag, String key) {
        return tag.get(key) instanceof StringTag stringTag ? Optional.of(stringTag.getAsString()) : Optional.empty();
    }

    public static Optional<int[]> getIntArray(CompoundTag tag, String key) {
        // Only an IntArrayTag matches; a ListTag of ints gives empty.
        return tag.get(key) instanceof IntArrayTag intArrayTag ? Optional.of(intArrayTag.getAsIntArray()) : Optional.empty();
    }

    public static Optional<CompoundTag> getCompound(CompoundTag tag, String key) {
        return tag.get(key) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    public static CompoundTag getCompoundOrEmpty(CompoundTag tag, String key) {
        // A missing or mistyped key gives a new, detached CompoundTag, and writing to it does not
        // add it to tag.
        return getCompound(tag, key).orElseGet(CompoundTag::new);
    }

    public static Optional<ListTag> getList(CompoundTag tag, String key) {
        return tag.get(key) instanceof ListTag list ? Optional.of(list) : Optional.empty();
    }

    public static ListTag getListOrEmpty(CompoundTag tag, String key) {
        // Likewise, this is a detached new ListTag, and writes to it are not stored in tag.
        return getList(tag, key).orElseGet(ListTag::new);
    }

    public static byte getByteOr(CompoundTag tag, String key, byte fallback) {
        // The fallback is returned only when the key is missing or not numeric; a stored 0 comes
        // back as 0.
        return tag.get(key) instanceof NumericTag number ? number.getAsByte() : fallback;
    }

    public static int getIntOr(CompoundTag tag, String key, int fallback) {
        return tag.get(key) instanceof NumericTag number ? number.getAsInt() : fallback;
    }

    public static long getLongOr(CompoundTag tag, String key, long fallback) {
        return tag.get(key) instanceof NumericTag number ? number.getAsLong() : fallback;
    }

    public static float getFloatOr(CompoundTag tag, String key, float fallback) {
        return tag.get(key) instanceof NumericTag number ? number.getAsFloat() : fallback;
    }

    public static double getDoubleOr(CompoundTag tag, String key, double fallback) {
        return tag.get(key) instanceof NumericTag number ? number.getAsDouble() : fallback;
    }

    public static boolean getBooleanOr(CompoundTag tag, String key, boolean fallback) {
        // The fallback is encoded as byte 1 or 0 so that stored and default values go through the
        // same nonzero test.
        return getByteOr(tag, key, (byte) (fallback ? 1 : 0)) != 0;
    }

    public static String getStringOr(CompoundTag tag, String key, String fallback) {
        // A null fallback is passed straight back.
        return tag.get(key) instanceof StringTag stringTag ? stringTag.getAsString() : fallback;
    }

    public static Optional<String> asString(Tag tag) {
        // The as* methods apply the same type checks to a tag already in hand, such as an element
        // taken from a ListTag.
        return tag instanceof StringTag stringTag ? Optional.of(stringTag.getAsString()) : Optional.empty();
    }

    public static Optional<Number> asNumber(Tag tag) {
        return tag instanceof NumericTag numberTag ? Optional.of(numberTag.getAsNumber()) : Optional.empty();
    }

    public static Optional<CompoundTag> asCompound(Tag tag) {
        return tag instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    static Optional<Number> numberOf(CompoundTag tag, String key) {
        // Package-private access to the untyped number lookup.
        return number(tag, key);
    }
}
