/*
 * The server's answer to an upgrade request: whether it succeeded, a message code, the skill, its
 * level now and the cost of the next rank.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.progression.ProgressionService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * nextCost travels as a VarInt like the level. A cost of 300 takes 2 bytes, and a negative value
 * would take 5.
 */
public record UpgradeResultPayload(boolean success, String code, String skillId, int level, int nextCost)
        implements CustomPacketPayload {
    public static final Type<UpgradeResultPayload> TYPE = new Type<>(PathweaverProgression.id("upgrade_result"));
    /**
     * The field order is the same as the undo answer: success, code, skill id, level, then the
     * next cost. A code or skill id over 64 characters fails to encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpgradeResultPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeBoolean(payload.success);
                buffer.writeUtf(payload.code, 64);
                buffer.writeUtf(payload.skillId, 64);
                buffer.writeVarInt(payload.level);
                buffer.writeVarInt(payload.nextCost);
            },
            buffer -> new UpgradeResultPayload(buffer.readBoolean(), buffer.readUtf(64), buffer.readUtf(64),
                    buffer.readVarInt(), buffer.readVarInt()));

    /**
     * Copies the service's upgrade result one field at a time. No value is checked or changed
     * here.
     */
    public static UpgradeResultPayload from(ProgressionService.UpgradeResult result) {
        return new UpgradeResultPayload(result.success(), result.code(), result.skillId(), result.level(), result.nextCost());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
