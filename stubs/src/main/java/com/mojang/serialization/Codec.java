// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Encodes values of A into any format of a DynamicOps and decodes them back. */
public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default Codec<List<A>> listOf(int min, int max) {
        return listOf().validate(list -> list.size() >= min && list.size() <= max ? DataResult.success(list)
                : DataResult.error(() -> "List has " + list.size() + " elements, expected " + min + " to " + max, list));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.<S, T>of(s, p.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode(a, ops, prefix));
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<A> orElse(A value) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> result = self.decode(ops, input);
                return result.isSuccess() ? result : DataResult.success(Pair.of(value, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encode(input, ops, prefix);
            }
        };
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(v -> element.parse(ops, v).ifSuccess(values::add).ifError(e -> errors.add(e.message())));
                    List<A> list = List.copyOf(values);
                    return errors.isEmpty() ? DataResult.success(Pair.of(list, input))
                            : DataResult.error(() -> String.join("; ", errors), Pair.of(list, input));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> values = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> encoded = element.encodeStart(ops, a);
                    if (encoded.isError()) return encoded;
                    values.add(encoded.getOrThrow());
                }
                return ops.mergeToList(prefix, values);
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> map = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    entries.forEach(p -> {
                        DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                        DataResult<V> v = valueCodec.parse(ops, p.getSecond());
                        k.error().ifPresent(e -> errors.add(e.message()));
                        v.error().ifPresent(e -> errors.add(e.message()));
                        if (k.isSuccess() && v.isSuccess()) map.put(k.getOrThrow(), v.getOrThrow());
                    });
                    Map<K, V> result = java.util.Collections.unmodifiableMap(map);
                    return errors.isEmpty() ? DataResult.success(Pair.of(result, input))
                            : DataResult.error(() -> String.join("; ", errors), Pair.of(result, input));
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> entries = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    if (k.isError()) return k;
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (v.isError()) return v;
                    entries.put(k.getOrThrow(), v.getOrThrow());
                }
                return ops.mergeToMap(prefix, entries);
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    /** A codec for one kind of plain value. */
    private static <A> Codec<A> primitive(String name, Function<DynamicOps<Object>, Function<Object, DataResult<A>>> read,
            BiFunction<DynamicOps<Object>, A, Object> write) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                // Hands back the whole input as the remainder, whereas the library's primitive
                // codecs return an empty remainder.
                return read.apply((DynamicOps<Object>) ops).apply(input).map(a -> Pair.of(a, input));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // Ignores the prefix and returns the written value alone, whereas the library's
                // primitive codecs merge the value into the prefix and give an error when that
                // prefix is not empty.
                return DataResult.success((T) write.apply((DynamicOps<Object>) ops, input));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    Codec<Boolean> BOOL = primitive("Bool", ops -> ops::getBooleanValue, DynamicOps::createBoolean);
    Codec<Byte> BYTE = primitive("Byte", ops -> v -> ops.getNumberValue(v).map(Number::byteValue), DynamicOps::createByte);
    Codec<Short> SHORT = primitive("Short", ops -> v -> ops.getNumberValue(v).map(Number::shortValue), DynamicOps::createShort);
    Codec<Integer> INT = primitive("Int", ops -> v -> ops.getNumberValue(v).map(Number::intValue), DynamicOps::createInt);
    Codec<Long> LONG = primitive("Long", ops -> v -> ops.getNumberValue(v).map(Number::longValue), DynamicOps::createLong);
    Codec<Float> FLOAT = primitive("Float", ops -> v -> ops.getNumberValue(v).map(Number::floatValue), DynamicOps::createFloat);
    Codec<Double> DOUBLE = primitive("Double", ops -> v -> ops.getNumberValue(v).map(Number::doubleValue), DynamicOps::createDouble);
    Codec<String> STRING = primitive("String", ops -> ops::getStringValue, DynamicOps::createString);

    /** Keeps the input as it is, with its ops. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            // Ignores the prefix and returns the converted value alone, whereas the library's
            // passthrough codec merges a converted map or list into a non-empty prefix.
            return DataResult.success(convert(input, ops));
        }

        private <S, T> T convert(Dynamic<S> input, DynamicOps<T> ops) {
            return input.getOps() == ops ? castValue(input) : input.getOps().convertTo(ops, input.getValue());
        }

        @SuppressWarnings("unchecked")
        private <S, T> T castValue(Dynamic<S> input) {
            return (T) input.getValue();
        }
    };

}
