/*
 * Asks for one page of recipes for an item, tagged with a request id. The item travels through
 * ItemStack's optional untrusted codec. The constructor stores a copy of the target with its count
 * set to 1, and the accessor returns a fresh copy on each call, so changing a returned stack does
 * not change the payload's own stack.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

public record ItemRecipeRequestPayload(
    int requestId,
    ItemStack target,
    int page
) implements CustomPacketPayload {
    /**
     * Pages count from 0, so 512 pages can be addressed. ItemRecipeResponsePayload uses the same
     * bound for its page field.
     */
    public static final int MAX_PAGE = 511;

    public static final Type<ItemRecipeRequestPayload> TYPE = new Type<>(
        DtcSurvivalMod.id("item_recipe_request")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemRecipeRequestPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public ItemRecipeRequestPayload decode(RegistryFriendlyByteBuf buffer) {
                return new ItemRecipeRequestPayload(
                    buffer.readVarInt(),
                    ItemStack.OPTIONAL_UNTRUSTED_STREAM_CODEC.decode(buffer),
                    buffer.readVarInt()
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, ItemRecipeRequestPayload payload) {
                buffer.writeVarInt(payload.requestId());
                ItemStack.OPTIONAL_UNTRUSTED_STREAM_CODEC.encode(buffer, payload.target());
                buffer.writeVarInt(payload.page());
            }
        };

    public ItemRecipeRequestPayload {
        Objects.requireNonNull(target, "target");
        // Accepts page 0 to 511 and a request id of 0 or more. An empty target throws.
        if (requestId < 0 || target.isEmpty() || page < 0 || page > MAX_PAGE) {
            throw new IllegalArgumentException("invalid item recipe lookup");
        }
        // Only the item and its components are kept. A stack of 64 arrives as a copy of count 1,
        // so later changes to the caller's stack do not reach this record.
        target = target.copyWithCount(1);
    }

    /** Returns a defensive copy; {@link ItemStack#copy()} is empty-safe. */
    @Override
    public ItemStack target() {
        return target.copy();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
