/*
 * Client request to buy one rank of a skill tree node in the open progression menu. It names the
 * menu, a request id the answer echoes, the catalog, the node, and the rank and revisions the
 * client saw.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.progression.CharacterTreePurchasePolicy;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * SkillTreePurchaseUiState.displayed fills the expected rank and both revisions from the tree the
 * client displayed. They travel unchanged so the policy request carries exactly what the client
 * saw.
 */
public record PurchaseTreePayload(int containerId, UUID requestId, String catalogId, int catalogVersion, String nodeId,
                                  int expectedRank, long expectedOwnerRevision, long expectedLedgerRevision)
        implements CustomPacketPayload {
    public static final Type<PurchaseTreePayload> TYPE = new Type<>(PathweaverProgression.id("purchase_tree"));
    /**
     * The writer and reader must keep the same field order: container id, request id, catalog id,
     * catalog version, node id, rank, owner revision, ledger revision. Both string ids are capped
     * at 64 characters on both sides, so a longer id fails when encoding or decoding. Var-length
     * numbers keep small values short, but negatives take full width: -1 costs 5 bytes as a VarInt
     * and 10 bytes as a VarLong.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PurchaseTreePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.containerId);
                buffer.writeUUID(payload.requestId);
                buffer.writeUtf(payload.catalogId, 64);
                buffer.writeVarInt(payload.catalogVersion);
                buffer.writeUtf(payload.nodeId, 64);
                buffer.writeVarInt(payload.expectedRank);
                buffer.writeVarLong(payload.expectedOwnerRevision);
                buffer.writeVarLong(payload.expectedLedgerRevision);
            },
            buffer -> new PurchaseTreePayload(buffer.readVarInt(), buffer.readUUID(), buffer.readUtf(64),
                    buffer.readVarInt(), buffer.readUtf(64), buffer.readVarInt(), buffer.readVarLong(),
                    buffer.readVarLong()));

    /**
     * Only the network fields, the container id and the request id, are dropped. What remains is
     * the catalog, node, rank and revisions the purchase policy checks.
     */
    public CharacterTreePurchasePolicy.Request request() {
        return new CharacterTreePurchasePolicy.Request(catalogId, catalogVersion, nodeId, expectedRank,
                expectedOwnerRevision, expectedLedgerRevision);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
