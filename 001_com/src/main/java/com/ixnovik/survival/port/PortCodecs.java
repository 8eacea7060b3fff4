/*
 * Codec helpers built on the Mojang serialization library. assumeMapUnsafe wraps a plain codec as
 * a MapCodec: when maps are not compressed, its encoded map entries are spread into the enclosing
 * record; when they are, the value is nested under one key. listOf adds size bounds in both
 * directions, and OPTIONAL_ITEM_STACK maps an empty map to and from ItemStack.f_41583_, delegating
 * everything else to ItemStack.f_41582_. RECIPE_RESULT always goes through JSON, reading with
 * CraftingHelper and writing a hand-built object.
 */
package com.ixnovik.survival.port;

import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.crafting.CraftingHelper;

/**
 * Codec helpers.
 *
 * <ul>
 *     <li>{@link #OPTIONAL_ITEM_STACK} accepts an empty map as {@link ItemStack#f_41583_}.</li>
 *     <li>{@link #RECIPE_RESULT} reads and writes the JSON {@code {item, count, nbt}} form.</li>
 *     <li>{@link #assumeMapUnsafe(Codec)} widens a codec to a map codec.</li>
 *     <li>{@link #listOf(Codec, int, int)} is a bounded list helper.</li>
 * </ul>
 */
public final class PortCodecs {

    private PortCodecs() {
    }

    /** Treats the output of {@code codec} as a map, or stores it under {@code "value"} when maps are compressed. */
    @SuppressWarnings("unchecked")
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<A>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                // Only the compressed key is advertised; in uncompressed form the real keys are
                // whatever the wrapped codec writes.
                return Stream.of(ops.createString(COMPRESSED_VALUE_KEY));
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                if (ops.compressMaps()) {
                    T value = input.get(COMPRESSED_VALUE_KEY);
                    if (value == null) {
                        return DataResult.error(() -> "Missing value");
                    }
                    return codec.parse(ops, value);
                }

                // The wrapped codec is handed every entry of the surrounding record, including
                // sibling fields that belong to other codecs.
                return codec.parse(ops, ops.createMap(input.entries()));
            }

            @Override
            public <T> RecordBuilder<T> encode(A values, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<T> encoded = codec.encodeStart(ops, values);

                if (ops.compressMaps()) {
                    // Any encode error in the result carries into the builder through this add.
                    return prefix.add(COMPRESSED_VALUE_KEY, encoded);
                }

                // Fails when the wrapped codec produced something other than a map, for example a
                // plain string; that error is then copied onto the prefix instead of adding
                // entries.
                DataResult<MapLike<T>> map = encoded.flatMap(ops::getMap);
                return map
                        .map(elems -> {
                            elems.entries().forEach(entry -> prefix.add(entry.getFirst(), entry.getSecond()));
                            return prefix;
                        })
                        .result()
                        .orElseGet(() -> prefix.withErrorsFrom(map));
            }

            @Override
            public String toString() {
                return codec.toString();
            }

            private static final String COMPRESSED_VALUE_KEY = "value";
        };
    }

    /** List codec that rejects lists shorter than {@code min} or longer than {@code max}. */
    public static <A> Codec<java.util.List<A>> listOf(Codec<A> codec, int min, int max) {
        Codec<java.util.List<A>> base = codec.listOf();
        // flatXmap checks on both decode and encode, so writing an oversized list also fails. With
        // min 1 and max 3, an empty list gives "List is too short: 0, expected range [1-3]" and
        // four elements give the "too long" error.
        return base.flatXmap(
                list -> sizeCheck(list, min, max),
                list -> sizeCheck(list, min, max)
        );
    }

    private static <A> DataResult<java.util.List<A>> sizeCheck(java.util.List<A> list, int min, int max) {
        if (list.size() < min) {
            return DataResult.error(() -> "List is too short: " + list.size() + ", expected range [" + min + "-" + max + "]");
        }
        if (list.size() > max) {
            return DataResult.error(() -> "List is too long: " + list.size() + ", expected range [" + min + "-" + max + "]");
        }
        return DataResult.success(list);
    }

    /**
     * Decodes {@link ItemStack#f_41582_} but accepts the empty-map encoding as an empty stack,
     * and encodes empty stacks as an empty map.
     */
    public static final Codec<ItemStack> OPTIONAL_ITEM_STACK =
            new Codec<ItemStack>() {
                @Override
                public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
                    DataResult<MapLike<T>> map = ops.getMap(input);
                    // Only a map with no entries counts as empty; the whole input is returned as
                    // the remainder, and a non-map or a non-empty map goes to ItemStack.f_41582_.
                    return map.result().isPresent() && map.result().get().entries().findAny().isEmpty()
                            ? DataResult.success(Pair.of(ItemStack.f_41583_, input))
                            : ItemStack.f_41582_.decode(ops, input);
                }

                @Override
                public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
                    if (input.m_41619_()) {
                        // The prefix is not merged; an empty stack always encodes as a fresh empty
                        // map.
                        return DataResult.success(ops.emptyMap());
                    }

                    return ItemStack.f_41582_.encode(input, ops, prefix);
                }
            };

    /**
     * Decodes a recipe result through {@link CraftingHelper#getItemStack} and encodes it back
     * to the JSON {@code {item, count, nbt}} shape.
     */
    public static final Codec<ItemStack> RECIPE_RESULT = Codec.PASSTHROUGH.comapFlatMap(
            d -> {
                try {
                    // The dynamic is converted to JSON first, so the input must be a JSON object;
                    // a non-object makes getAsJsonObject throw, which the catch turns into an
                    // error.
                    return DataResult.success(CraftingHelper.getItemStack(
                            d.convert(JsonOps.INSTANCE).getValue().getAsJsonObject(), true, true));
                } catch (RuntimeException exception) {
                    // Any RuntimeException from parsing becomes a DataResult error carrying its
                    // message, so decode never throws.
                    return DataResult.error(() -> "invalid recipe result: " + exception.getMessage());
                }
            },
            stack -> {
                JsonObject result = new JsonObject();
                result.addProperty("item", BuiltInRegistries.f_257033_
                        .m_7981_(stack.m_41720_()).toString());
                // A count of 1 is left out: a stack of 16 writes {"item": id, "count": 16}, while
                // a single item writes only "item".
                if (stack.m_41613_() != 1) {
                    result.addProperty("count", stack.m_41613_());
                }
                if (stack.m_41783_() != null) {
                    // The tag from m_41783_ is written as its string form and only when present.
                    result.addProperty("nbt", stack.m_41783_().toString());
                }
                return new Dynamic<>(JsonOps.INSTANCE, result);
            }
    );
}
