/*
 * Carries a player's respawn choice together with the token it answers. The choice travels by
 * ordinal, so reordering RespawnChoice changes how received values decode. The constructor, which
 * decoding also uses, rejects a null token or choice.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.respawn.RespawnChoice;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DeathRespawnChoicePayload(UUID token, RespawnChoice choice) implements CustomPacketPayload {
    public static final Type<DeathRespawnChoicePayload> TYPE = new Type<>(DtcSurvivalMod.id("death_respawn_choice"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeathRespawnChoicePayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.token);
                buffer.writeEnum(payload.choice);
            }, buffer -> new DeathRespawnChoicePayload(buffer.readUUID(), buffer.readEnum(RespawnChoice.class)));

    public DeathRespawnChoicePayload {
        Objects.requireNonNull(token);
        Objects.requireNonNull(choice);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
