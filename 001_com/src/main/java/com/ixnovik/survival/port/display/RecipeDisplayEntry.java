/*
 * Pairs a recipe id with its display and optional ingredient requirements, and carries them over
 * the network. The codec writes the id, then the display through RecipeDisplay's codec, then a
 * presence flag, then a varint count and each ingredient's contents. The decoder reads in the same
 * order and rejects counts outside 0 to 256. resultItems resolves only the display's result slot
 * against the level context.
 */
package com.ixnovik.survival.port.display;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Display plus resolved crafting requirements for one recipe. */
public record RecipeDisplayEntry(ResourceLocation id, RecipeDisplay display,
        Optional<List<Ingredient>> craftingRequirements) {
    public static final int MAX_REQUIREMENTS = 256;

    public static final StreamCodec<RegistryFriendlyByteBuf, RecipeDisplayEntry> STREAM_CODEC =
            StreamCodec.of((buf, entry) -> {
                buf.writeResourceLocation(entry.id());
                RecipeDisplay.STREAM_CODEC.encode(buf, entry.display());
                // The flag tells an absent requirement list apart from a present but empty one,
                // which is written as a zero count.
                buf.writeBoolean(entry.craftingRequirements().isPresent());
                if (entry.craftingRequirements().isPresent()) {
                    buf.writeVarInt(entry.craftingRequirements().get().size());
                    for (Ingredient ingredient : entry.craftingRequirements().get()) {
                        Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ingredient);
                    }
                }
            }, buf -> {
                ResourceLocation id = buf.readResourceLocation();
                RecipeDisplay display = RecipeDisplay.STREAM_CODEC.decode(buf);
                Optional<List<Ingredient>> requirements = Optional.empty();
                if (buf.readBoolean()) {
                    int size = buf.readVarInt();
                    // The count is bounded before allocation; as with the display lists, only the
                    // reading side checks it.
                    if (size < 0 || size > MAX_REQUIREMENTS) {
                        throw new DecoderException(
                                "invalid recipe requirement size " + size);
                    }
                    List<Ingredient> list = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        list.add(Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
                    }
                    requirements = Optional.of(List.copyOf(list));
                }
                return new RecipeDisplayEntry(id, display, requirements);
            });

    public List<ItemStack> resultItems(ContextMap context) {
        // Only the result slot is resolved; the ingredients and the station are not consulted.
        return display.result().resolveForStacks(context);
    }
}
