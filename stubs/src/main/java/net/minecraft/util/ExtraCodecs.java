// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** More codecs for plain values. */
public final class ExtraCodecs {
    public static final Codec<Integer> NON_NEGATIVE_INT = intRange(0, Integer.MAX_VALUE);
    public static final Codec<Integer> POSITIVE_INT = intRange(1, Integer.MAX_VALUE);
    public static final Codec<Float> NON_NEGATIVE_FLOAT = Codec.FLOAT.validate(v -> v >= 0
            ? DataResult.success(v) : DataResult.error(() -> "Value must be non-negative: " + v));
    public static final Codec<String> NON_EMPTY_STRING = Codec.STRING.validate(s -> s.isEmpty()
            ? DataResult.error(() -> "Expected non-empty string") : DataResult.success(s));
    public static final Codec<Tag> NBT = Codec.PASSTHROUGH.xmap(
            dynamic -> dynamic.convert(NbtOps.INSTANCE).getValue(),
            tag -> new com.mojang.serialization.Dynamic<>(NbtOps.INSTANCE, tag.copy()));

    private ExtraCodecs() {
    }

    /** Ids and values that are filled in after the codec is made (by registration events). */
    public static class LateBoundIdMapper<I, V> {
        private final Map<I, V> byId = new LinkedHashMap<>();
        private final Map<V, I> idOf = new HashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            if (byId.containsKey(id)) throw new IllegalArgumentException("Duplicate id: " + id);
            byId.put(id, value);
            idOf.put(value, id);
            return this;
        }

        public V putIfAbsent(I id, V value) {
            V old = byId.get(id);
            if (old == null) put(id, value);
            return old;
        }

        public V getValue(I id) {
            return byId.get(id);
        }

        public I getId(V value) {
            return idOf.get(value);
        }

        public Set<I> keySet() {
            return byId.keySet();
        }

        public Codec<V> codec(Codec<I> idCodec) {
            return idCodec.flatXmap(
                    id -> byId.containsKey(id) ? DataResult.success(byId.get(id)) : DataResult.error(() -> "Unknown id: " + id),
                    value -> idOf.containsKey(value) ? DataResult.success(idOf.get(value)) : DataResult.error(() -> "Unknown value: " + value));
        }
    }

    public static Codec<Integer> intRange(int min, int max) {
        return Codec.INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value must be within range [" + min + ";" + max + "]: " + v));
    }
}
