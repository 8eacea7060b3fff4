/*
 * Carries a challenge id and one action on that challenge. On the wire the id is capped at
 * MAX_ID_LENGTH characters, and the action travels as its wire id. The constructor, which decoding
 * also uses, requires the id to be 1–48 lowercase letters, digits or underscores.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.challenge.ChallengeAction;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ChallengeActionPayload(String challengeId, ChallengeAction action) implements CustomPacketPayload {
    public static final int MAX_ID_LENGTH = 48;
    public static final Type<ChallengeActionPayload> TYPE = new Type<>(DtcSurvivalMod.id("challenge_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChallengeActionPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                // writeUtf and readUtf share the 48-character limit, which matches the pattern
                // below.
                buffer.writeUtf(payload.challengeId, MAX_ID_LENGTH);
                buffer.writeVarInt(payload.action.wireId());
            }, buffer -> new ChallengeActionPayload(
                    buffer.readUtf(MAX_ID_LENGTH),
                    ChallengeAction.fromWireId(buffer.readVarInt())));

    public ChallengeActionPayload {
        Objects.requireNonNull(challengeId, "challengeId");
        Objects.requireNonNull(action, "action");
        // The whole string must fit the pattern, so an empty id, uppercase letters or spaces are
        // rejected.
        if (!challengeId.matches("[a-z0-9_]{1,48}")) {
            throw new IllegalArgumentException("invalid challenge id");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
