/*
 * The server's answer to a tree purchase: it echoes menu, request and node, gives the outcome code
 * and the owner revision the server observed (-1 when it read none).
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.progression.CharacterTreePurchasePolicy;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * from() fills observedOwnerRevision with the ledger revision of the result state, or -1 when the
 * result carries no state. On the client, SkillTreePurchaseUiState.result uses this number as the
 * revision to wait for after a commit.
 */
public record PurchaseTreeResultPayload(int containerId, UUID requestId, String nodeId, Code code,
                                        long observedOwnerRevision) implements CustomPacketPayload {
    public static final Type<PurchaseTreeResultPayload> TYPE = new Type<>(PathweaverProgression.id("purchase_tree_result"));
    /**
     * The revision is written as a fixed 8-byte long rather than a var-long. So -1 costs the same
     * 8 bytes as any other value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PurchaseTreeResultPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.containerId);
                buffer.writeUUID(payload.requestId);
                buffer.writeUtf(payload.nodeId, 64);
                // The code travels as its ordinal, which makes the order of the Code constants
                // part of the wire format. Reordering or inserting constants changes what a peer
                // built with the old order decodes.
                buffer.writeVarInt(payload.code.ordinal());
                buffer.writeLong(payload.observedOwnerRevision);
            },
            buffer -> {
                int containerId = buffer.readVarInt();
                UUID requestId = buffer.readUUID();
                String nodeId = buffer.readUtf(64);
                int code = buffer.readVarInt();
                // An ordinal outside Code's range throws here. Decoding fails instead of mapping
                // an unknown number to some other code.
                if (code < 0 || code >= Code.values().length) throw new IllegalArgumentException("Unknown purchase code");
                return new PurchaseTreeResultPayload(containerId, requestId, nodeId, Code.values()[code], buffer.readLong());
            });

    public static PurchaseTreeResultPayload unavailable(PurchaseTreePayload request, Code code) {
        // This answers refusals made before any purchase result exists. Using -1 as the revision
        // tells the client nothing was observed.
        return new PurchaseTreeResultPayload(request.containerId(), request.requestId(), request.nodeId(), code, -1L);
    }

    public static PurchaseTreeResultPayload from(PurchaseTreePayload request, CharacterTreePurchasePolicy.Result result) {
        // Policy codes map to Code by name. Every policy code therefore needs a Code constant with
        // the same name, or valueOf throws IllegalArgumentException.
        return new PurchaseTreeResultPayload(request.containerId(), request.requestId(), request.nodeId(),
                Code.valueOf(result.code().name()),
                result.state().map(state -> state.ledger().revision()).orElse(-1L));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Every purchase policy code, plus the network's own refusals. */
    public enum Code {
        COMMITTED,
        UNAVAILABLE,
        RECOVERY_REQUIRED,
        REENTRANT,
        CATALOG_MISMATCH,
        UNKNOWN_NODE,
        STALE,
        MAXIMUM_RANK,
        PREREQUISITE_UNMET,
        NOT_ENOUGH_POINTS,
        FAILED_BEFORE_COMMIT,
        UNKNOWN_AFTER_COMMIT,
        RATE_LIMITED,
        WRONG_MENU,
        SPECTATOR
    }
}
