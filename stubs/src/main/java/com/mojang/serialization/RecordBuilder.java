// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Collects the fields of one record value. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    /** Builds the record as a map of the ops' format. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> entries = new LinkedHashMap<>();
        private Supplier<String> error;

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.put(key, value);
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.resultOrPartial().ifPresent(v -> entries.put(key, v));
            return withErrorsFrom(value);
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.error().ifPresent(e -> {
                Supplier<String> before = error;
                error = before == null ? e.messageSupplier() : () -> before.get() + "; " + e.message();
            });
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            DataResult<T> built = ops.mergeToMap(prefix, entries);
            if (error == null) return built;
            Supplier<String> message = error;
            return DataResult.error(message, built.resultOrPartial().orElse(null));
        }
    }
}
