/*
 * Serializes recipe displays for the network. Each display is written as a varint kind tag (0
 * shaped, 1 shapeless, 2 furnace, 3 stonecutter, 4 smithing), then that kind's own fields, then
 * the shared result and crafting-station slots. decode reads the tag, reads the same fields in the
 * same order and rebuilds the matching record. encode and decode must change together, because
 * nothing on the wire marks where one field ends. Slot lists go through writeList and readList,
 * which prefix the slots with a varint count.
 */
package com.ixnovik.survival.port.display;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * How a recipe is presented to the client.
 *
 * <p>Only shaped, shapeless, furnace, stonecutter and smithing displays are encoded.
 */
public interface RecipeDisplay {
    /**
     * Upper bound on a decoded slot list. Only readList checks it, so a longer list still encodes
     * but then fails to decode.
     */
    int MAX_INGREDIENTS = 256;

    StreamCodec<RegistryFriendlyByteBuf, RecipeDisplay> STREAM_CODEC =
            StreamCodec.of(RecipeDisplay::encode, RecipeDisplay::decode);

    SlotDisplay result();

    SlotDisplay craftingStation();

    private static void writeList(RegistryFriendlyByteBuf buf, List<SlotDisplay> list) {
        buf.writeVarInt(list.size());
        for (SlotDisplay d : list) SlotDisplay.STREAM_CODEC.encode(buf, d);
    }

    private static List<SlotDisplay> readList(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // The count is checked before allocating, so a corrupt varint cannot size a huge
        // ArrayList. For example, 300 or -1 throws, and 0 yields an empty list.
        if (size < 0 || size > MAX_INGREDIENTS) {
            throw new DecoderException("invalid recipe display size " + size);
        }
        List<SlotDisplay> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(SlotDisplay.STREAM_CODEC.decode(buf));
        // Returns an unmodifiable copy, so the decoded record cannot be changed through its list.
        return List.copyOf(list);
    }

    private static void encode(RegistryFriendlyByteBuf buf, RecipeDisplay display) {
        if (display instanceof ShapedCraftingRecipeDisplay shaped) {
            // These kind tags must match the case labels in decode.
            buf.writeVarInt(0);
            buf.writeVarInt(shaped.width());
            buf.writeVarInt(shaped.height());
            writeList(buf, shaped.ingredients());
        } else if (display instanceof ShapelessCraftingRecipeDisplay shapeless) {
            buf.writeVarInt(1);
            writeList(buf, shapeless.ingredients());
        } else if (display instanceof FurnaceRecipeDisplay furnace) {
            buf.writeVarInt(2);
            SlotDisplay.STREAM_CODEC.encode(buf, furnace.ingredient());
            SlotDisplay.STREAM_CODEC.encode(buf, furnace.fuel());
            buf.writeVarInt(furnace.duration());
            buf.writeFloat(furnace.experience());
        } else if (display instanceof StonecutterRecipeDisplay stonecutter) {
            buf.writeVarInt(3);
            SlotDisplay.STREAM_CODEC.encode(buf, stonecutter.input());
        } else if (display instanceof SmithingRecipeDisplay smithing) {
            buf.writeVarInt(4);
            SlotDisplay.STREAM_CODEC.encode(buf, smithing.template());
            SlotDisplay.STREAM_CODEC.encode(buf, smithing.base());
            SlotDisplay.STREAM_CODEC.encode(buf, smithing.addition());
        } else {
            // Thrown for any display other than the five records. Nothing for this display has
            // been written to the buffer at that point.
            throw new IllegalArgumentException("unknown recipe display " + display);
        }
        // These two slots come after the kind-specific fields for every kind, and decode relies on
        // that trailing position.
        SlotDisplay.STREAM_CODEC.encode(buf, display.result());
        SlotDisplay.STREAM_CODEC.encode(buf, display.craftingStation());
    }

    private static RecipeDisplay decode(RegistryFriendlyByteBuf buf) {
        int kind = buf.readVarInt();
        RecipeDisplay result = switch (kind) {
            case 0 -> {
                int width = buf.readVarInt();
                int height = buf.readVarInt();
                List<SlotDisplay> list = readList(buf);
                // Java evaluates arguments left to right, so result is decoded before crafting
                // station, matching the write order.
                yield new ShapedCraftingRecipeDisplay(width, height, list,
                        SlotDisplay.STREAM_CODEC.decode(buf), SlotDisplay.STREAM_CODEC.decode(buf));
            }
            case 1 -> {
                List<SlotDisplay> list = readList(buf);
                yield new ShapelessCraftingRecipeDisplay(list,
                        SlotDisplay.STREAM_CODEC.decode(buf), SlotDisplay.STREAM_CODEC.decode(buf));
            }
            case 2 -> {
                SlotDisplay ingredient = SlotDisplay.STREAM_CODEC.decode(buf);
                SlotDisplay fuel = SlotDisplay.STREAM_CODEC.decode(buf);
                int duration = buf.readVarInt();
                float experience = buf.readFloat();
                // Result and station are read here, after duration and experience, to mirror
                // encode, even though the constructor takes them in the middle.
                yield new FurnaceRecipeDisplay(ingredient, fuel, SlotDisplay.STREAM_CODEC.decode(buf),
                        SlotDisplay.STREAM_CODEC.decode(buf), duration, experience);
            }
            case 3 -> {
                SlotDisplay input = SlotDisplay.STREAM_CODEC.decode(buf);
                yield new StonecutterRecipeDisplay(input, SlotDisplay.STREAM_CODEC.decode(buf),
                        SlotDisplay.STREAM_CODEC.decode(buf));
            }
            case 4 -> {
                SlotDisplay template = SlotDisplay.STREAM_CODEC.decode(buf);
                SlotDisplay base = SlotDisplay.STREAM_CODEC.decode(buf);
                SlotDisplay addition = SlotDisplay.STREAM_CODEC.decode(buf);
                yield new SmithingRecipeDisplay(template, base, addition,
                        SlotDisplay.STREAM_CODEC.decode(buf), SlotDisplay.STREAM_CODEC.decode(buf));
            }
            // An unknown tag aborts decoding after only the tag has been consumed.
            default -> throw new DecoderException("unknown recipe display kind " + kind);
        };
        return result;
    }
}
