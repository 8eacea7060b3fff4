// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** A map from component id to value; a removed component is written as "!id". Types without a codec or id are left out. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Builder builder = builder();
                List<String> errors = new ArrayList<>();
                entries.forEach(entry -> ops.getStringValue(entry.getFirst()).ifSuccess(key -> {
                    boolean removed = key.startsWith("!");
                    Identifier id = Identifier.tryParse(removed ? key.substring(1) : key);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null) {
                        errors.add("Unknown component: " + key);
                    } else if (removed) {
                        builder.remove(type);
                    } else if (type.codec() == null) {
                        errors.add("Component is not persistent: " + key);
                    } else {
                        decodeInto(builder, type, ops, entry.getSecond(), errors);
                    }
                }));
                DataComponentPatch patch = builder.build();
                return errors.isEmpty() ? DataResult.success(Pair.of(patch, input))
                        : DataResult.error(() -> String.join("; ", errors), Pair.of(patch, input));
            });
        }

        @Override
        public <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops, T prefix) {
            Map<T, T> values = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.map.entrySet()) {
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                if (id == null) continue;
                if (entry.getValue().isEmpty()) {
                    values.put(ops.createString("!" + id), ops.emptyMap());
                } else if (entry.getKey().codec() != null) {
                    DataResult<T> value = encodeValue(entry.getKey(), entry.getValue().get(), ops);
                    if (value.isError()) return value;
                    values.put(ops.createString(id.toString()), value.getOrThrow());
                }
            }
            return ops.mergeToMap(prefix, values);
        }
    };

    /** The count of set and removed components, then each by id (removed ones with a leading "!"). */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = StreamCodec.of(
            (buf, patch) -> {
                // This wire layout is the stub's own: one count, then string ids with "!" for
                // removals. The game's codec instead writes separate counts of set and removed
                // components and names types by their registry number, so these bytes do not match
                // the game's.
                List<Map.Entry<DataComponentType<?>, Optional<?>>> sent = new ArrayList<>();
                for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.map.entrySet()) {
                    if (BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey()) == null) continue;
                    if (entry.getValue().isPresent() && entry.getKey().streamCodec() == null) continue;
                    sent.add(entry);
                }
                buf.writeVarInt(sent.size());
                for (Map.Entry<DataComponentType<?>, Optional<?>> entry : sent) {
                    Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                    buf.writeUtf((entry.getValue().isPresent() ? "" : "!") + id);
                    entry.getValue().ifPresent(value -> writeValue(buf, entry.getKey(), value));
                }
            },
            buf -> {
                Builder builder = builder();
                int count = buf.readVarInt();
                for (int i = 0; i < count; i++) {
                    String key = buf.readUtf();
                    boolean removed = key.startsWith("!");
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(removed ? key.substring(1) : key));
                    if (type == null) throw new IllegalStateException("Unknown component: " + key);
                    if (removed) builder.remove(type);
                    else readInto(builder, type, buf);
                }
                return builder.build();
            });

    /** Set values as Optional.of(value), removed ones as Optional.empty(). */
    private final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    private static <T, V> void decodeInto(Builder builder, DataComponentType<V> type, DynamicOps<T> ops, T value, List<String> errors) {
        type.codec().parse(ops, value).ifSuccess(v -> builder.set(type, v)).ifError(e -> errors.add(e.message()));
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        return type.codec().encodeStart(ops, (V) value);
    }

    @SuppressWarnings("unchecked")
    private static <V> void writeValue(RegistryFriendlyByteBuf buf, DataComponentType<V> type, Object value) {
        type.streamCodec().encode(buf, (V) value);
    }

    private static <V> void readInto(Builder builder, DataComponentType<V> type, RegistryFriendlyByteBuf buf) {
        if (type.streamCodec() == null) throw new IllegalStateException("Component is not synchronized: " + type);
        builder.set(type, type.streamCodec().decode(buf));
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) map.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return map.entrySet();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && map.equals(p.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map));
        }
    }
}
