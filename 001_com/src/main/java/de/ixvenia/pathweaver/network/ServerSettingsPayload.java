/*
 * Server settings the client needs to show effects correctly: the jump multiplier cap.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The cap is sent as a raw double with no check of its own. ClientServerSettings.update ignores
 * non-finite or out-of-range values and leaves the previous cap in place.
 */
public record ServerSettingsPayload(double jumpMultiplierCap) implements CustomPacketPayload {
    public static final Type<ServerSettingsPayload> TYPE = new Type<>(PathweaverProgression.id("server_settings"));
    /**
     * writeDouble and readDouble use a fixed 8 bytes. NaN and the infinities therefore arrive
     * unchanged for the client side to reject.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerSettingsPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeDouble(payload.jumpMultiplierCap),
            buffer -> new ServerSettingsPayload(buffer.readDouble()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
