/*
 * Carries a drink's progress as remaining and total tick counts plus a completed flag, and the
 * codec writes them in that field order. The record adds no checks of its own, so any int values
 * travel as given.
 */
package com.ixnovik.survival.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DirectDrinkProgressPayload(int remainingTicks, int totalTicks, boolean completed) implements CustomPacketPayload {
    public static final Type<DirectDrinkProgressPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("b7_survival", "drink_progress")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, DirectDrinkProgressPayload> STREAM_CODEC =
        new StreamCodec<>() {
            public DirectDrinkProgressPayload decode(RegistryFriendlyByteBuf buf) {
                // Reads the fields in the order encode writes them. A VarInt keeps a small tick
                // count to one byte, but a negative count would take five.
                return new DirectDrinkProgressPayload(buf.readVarInt(), buf.readVarInt(), buf.readBoolean());
            }
            public void encode(RegistryFriendlyByteBuf buf, DirectDrinkProgressPayload payload) {
                buf.writeVarInt(payload.remainingTicks);
                buf.writeVarInt(payload.totalTicks);
                buf.writeBoolean(payload.completed);
            }
        };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
