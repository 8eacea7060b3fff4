/*
 * Asks for a heavy attack. The record has no fields, and the unit codec writes no bytes and
 * decodes every packet as one shared instance, so the packet type alone is the whole message.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HeavyAttackRequestPayload() implements CustomPacketPayload {
    public static final Type<HeavyAttackRequestPayload> TYPE = new Type<>(
        DtcSurvivalMod.id("heavy_attack_request")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, HeavyAttackRequestPayload> STREAM_CODEC =
        StreamCodec.unit(new HeavyAttackRequestPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
