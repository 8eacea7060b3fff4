/*
 * Client request to open the progression menu; it carries nothing but its type.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The payload has no fields, so the unit codec writes no bytes and every decode yields the shared
 * INSTANCE. A receiver can act only on the arrival of this type.
 */
public record OpenProgressionPayload() implements CustomPacketPayload {
    public static final OpenProgressionPayload INSTANCE = new OpenProgressionPayload();
    /**
     * Both sides match the payload by this id, so renaming it changes which packets are
     * recognised.
     */
    public static final Type<OpenProgressionPayload> TYPE = new Type<>(PathweaverProgression.id("open_progression"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenProgressionPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
