/*
 * Carries a single held flag, encoded as one boolean that `read` and `write` mirror.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MotorThrottlePayload(boolean held) implements CustomPacketPayload {
    public static final Type<MotorThrottlePayload> TYPE =
            new Type<>(DtcSurvivalMod.id("motor_throttle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MotorThrottlePayload> STREAM_CODEC =
            StreamCodec.of(MotorThrottlePayload::write, MotorThrottlePayload::read);

    /**
     * Every boolean value decodes to a valid payload, so reading it never fails.
     */
    private static MotorThrottlePayload read(RegistryFriendlyByteBuf buffer) {
        return new MotorThrottlePayload(buffer.readBoolean());
    }

    private static void write(RegistryFriendlyByteBuf buffer, MotorThrottlePayload payload) {
        buffer.writeBoolean(payload.held);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
