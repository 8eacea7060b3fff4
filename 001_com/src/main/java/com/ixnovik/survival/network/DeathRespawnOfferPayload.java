/*
 * Carries a respawn offer: the player's UUID and entity id, the dimension, a token, and a status.
 * Fields are written in declaration order, with the status by ordinal. The constructor rejects
 * null references; the entity id is a primitive and is not checked.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DeathRespawnOfferPayload(
        UUID playerId,
        int entityId,
        Identifier dimension,
        UUID token,
        Status status
) implements CustomPacketPayload {
    public static final Type<DeathRespawnOfferPayload> TYPE =
            new Type<>(DtcSurvivalMod.id("death_respawn_offer"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeathRespawnOfferPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.playerId);
                buffer.writeVarInt(payload.entityId);
                buffer.writeIdentifier(payload.dimension);
                buffer.writeUUID(payload.token);
                buffer.writeEnum(payload.status);
            }, buffer -> new DeathRespawnOfferPayload(
                    buffer.readUUID(), buffer.readVarInt(), buffer.readIdentifier(),
                    buffer.readUUID(), buffer.readEnum(Status.class)));

    public DeathRespawnOfferPayload {
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(token);
        Objects.requireNonNull(status);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Sent by ordinal, so inserting or reordering constants changes the value a receiver decodes.
     */
    public enum Status { READY, NO_BAG, NO_SAFE_POINT }
}
