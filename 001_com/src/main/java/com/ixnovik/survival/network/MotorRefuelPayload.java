/*
 * An empty signal payload whose whole meaning is its `motor_refuel` type. `StreamCodec.unit`
 * writes no bytes, and every decode yields the same shared instance.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MotorRefuelPayload() implements CustomPacketPayload {
    public static final Type<MotorRefuelPayload> TYPE =
            new Type<>(DtcSurvivalMod.id("motor_refuel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MotorRefuelPayload> STREAM_CODEC =
            StreamCodec.unit(new MotorRefuelPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
