/*
 * Tells the receiver which hand swung, encoded as a single boolean. `true` means `OFF_HAND` and
 * `false` means `MAIN_HAND`, and `read` and `write` mirror that mapping.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;

public record MeleeSwingEchoPayload(InteractionHand hand) implements CustomPacketPayload {
    public static final Type<MeleeSwingEchoPayload> TYPE =
            new Type<>(DtcSurvivalMod.id("melee_swing_echo"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MeleeSwingEchoPayload> STREAM_CODEC =
            StreamCodec.of(MeleeSwingEchoPayload::write, MeleeSwingEchoPayload::read);

    /**
     * Without this check, a null hand would fail the `OFF_HAND` comparison in `write` and quietly
     * be sent as the main hand.
     */
    public MeleeSwingEchoPayload {
        Objects.requireNonNull(hand, "hand");
    }

    private static void write(RegistryFriendlyByteBuf buffer, MeleeSwingEchoPayload payload) {
        buffer.writeBoolean(payload.hand == InteractionHand.OFF_HAND);
    }

    private static MeleeSwingEchoPayload read(RegistryFriendlyByteBuf buffer) {
        return new MeleeSwingEchoPayload(buffer.readBoolean()
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
