// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.common.custom;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A mod's own packet content, known by its type id. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    static <T extends CustomPacketPayload> Type<T> createType(String id) {
        return new Type<>(Identifier.withDefaultNamespace(id));
    }

    static <B extends ByteBuf, T extends CustomPacketPayload> StreamCodec<B, T> codec(
            net.minecraft.network.codec.StreamMemberEncoder<B, T> encoder, net.minecraft.network.codec.StreamDecoder<B, T> decoder) {
        return StreamCodec.ofMember(encoder, decoder);
    }

    /** The id of a payload type. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }

    /** A payload type with the codec that writes and reads it. */
    record TypeAndCodec<B extends ByteBuf, T extends CustomPacketPayload>(Type<T> type, StreamCodec<B, T> codec) {
    }
}
