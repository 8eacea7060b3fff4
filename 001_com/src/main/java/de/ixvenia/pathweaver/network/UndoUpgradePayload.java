/*
 * Client request to undo the last legacy purchase, naming its receipt and the ledger revision the
 * client saw.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The transaction id is limited to 64 characters on both sides. The expected revision is a
 * var-long, so revision 300 takes 2 bytes, but a negative revision takes the full 10.
 */
public record UndoUpgradePayload(String transactionId, long expectedRevision) implements CustomPacketPayload {
    public static final Type<UndoUpgradePayload> TYPE = new Type<>(PathweaverProgression.id("undo_upgrade"));
    /**
     * Writer and reader must agree on the order: transaction id first, then the revision.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UndoUpgradePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUtf(payload.transactionId, 64);
                buffer.writeVarLong(payload.expectedRevision);
            },
            buffer -> new UndoUpgradePayload(buffer.readUtf(64), buffer.readVarLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
