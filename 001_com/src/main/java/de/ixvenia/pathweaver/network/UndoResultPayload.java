/*
 * The server's answer to an undo request: whether it succeeded, a message code, the skill, its
 * level now and what was refunded.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.progression.ProgressionService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The level and refund travel as VarInts, so small values stay short. A refund of 300 takes 2
 * bytes, while a negative value would take 5.
 */
public record UndoResultPayload(boolean success, String code, String skillId, int level, int refundAmount)
        implements CustomPacketPayload {
    public static final Type<UndoResultPayload> TYPE = new Type<>(PathweaverProgression.id("undo_result"));
    /**
     * The writer and reader share one order: success, code, skill id, level, refund. The code and
     * skill id are each limited to 64 characters, and a longer string makes encoding fail.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UndoResultPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeBoolean(payload.success);
                buffer.writeUtf(payload.code, 64);
                buffer.writeUtf(payload.skillId, 64);
                buffer.writeVarInt(payload.level);
                buffer.writeVarInt(payload.refundAmount);
            },
            buffer -> new UndoResultPayload(buffer.readBoolean(), buffer.readUtf(64), buffer.readUtf(64),
                    buffer.readVarInt(), buffer.readVarInt()));

    /**
     * Copies the service result field by field. Any length problem with the code or skill id shows
     * up when the payload is encoded, not in this call.
     */
    public static UndoResultPayload from(ProgressionService.UndoResult result) {
        return new UndoResultPayload(result.success(), result.code(), result.skillId(), result.level(),
                result.refundAmount());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
