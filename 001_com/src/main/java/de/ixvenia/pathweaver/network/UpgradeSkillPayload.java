/*
 * Client request to buy one rank of a legacy skill, with the rank and ledger revision the client
 * saw, so the server can refuse a stale or repeated request.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UpgradeSkillPayload(String skillId, int expectedRank, long expectedRevision) implements CustomPacketPayload {
    public static final Type<UpgradeSkillPayload> TYPE = new Type<>(PathweaverProgression.id("upgrade_skill"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UpgradeSkillPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUtf(payload.skillId, 64);
                buffer.writeVarInt(payload.expectedRank);
                buffer.writeVarLong(payload.expectedRevision);
            },
            buffer -> new UpgradeSkillPayload(buffer.readUtf(64), buffer.readVarInt(), buffer.readVarLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
