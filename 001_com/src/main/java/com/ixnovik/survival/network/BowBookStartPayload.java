/*
 * Carries a bow book start message: the player, the dimension, a sequence number, the hand and
 * hotbar slot used, a snapshot of the item stack, a base duration and an offset. The codec writes
 * the fields in declaration order, with the hand as an enum, and decodes through the constructor,
 * so its checks also apply to received packets.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public record BowBookStartPayload(
        UUID playerId,
        Identifier dimension,
        int sequence,
        InteractionHand hand,
        int selectedSlot,
        ItemStack stack,
        int baseDuration,
        int offset
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BowBookStartPayload> TYPE =
            new CustomPacketPayload.Type<>(DtcSurvivalMod.id("bow_book_start"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BowBookStartPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.playerId);
                buffer.writeIdentifier(payload.dimension);
                buffer.writeVarInt(payload.sequence);
                buffer.writeEnum(payload.hand);
                buffer.writeVarInt(payload.selectedSlot);
                ItemStack.STREAM_CODEC.encode(buffer, payload.stack);
                buffer.writeVarInt(payload.baseDuration);
                buffer.writeVarInt(payload.offset);
            }, buffer -> new BowBookStartPayload(
                    buffer.readUUID(),
                    buffer.readIdentifier(),
                    buffer.readVarInt(),
                    buffer.readEnum(InteractionHand.class),
                    buffer.readVarInt(),
                    ItemStack.STREAM_CODEC.decode(buffer),
                    buffer.readVarInt(),
                    buffer.readVarInt()));

    public BowBookStartPayload {
        // Accepts only a non-empty stack of count exactly 1, a sequence of 0 or more, a hotbar
        // slot in 0–8, a base duration of exactly 72,000 and an offset of exactly 1; anything else
        // throws.
        if (playerId == null || dimension == null || hand == null || stack == null
                || stack.isEmpty() || stack.getCount() != 1 || sequence < 0
                || selectedSlot < 0 || selectedSlot > 8
                || baseDuration != 72_000 || offset < 1 || offset > 1) {
            throw new IllegalArgumentException("invalid bow book start acknowledgement");
        }
        // Stores a copy so later changes to the caller's stack do not reach the payload.
        stack = stack.copy();
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
