/*
 * Carries one player's badge and hazard status to the client: a revision number, the packed badge
 * bits, the hazard index, the hazard state and the exposure percent. The codec writes the revision
 * as a variable-length long and the rest as single bytes. Decoding goes through the constructor,
 * so out-of-range values are rejected whether the payload is built locally or received.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.badge.BadgeStatus;
import com.ixnovik.survival.badge.BadgeType;
import com.ixnovik.survival.badge.HazardProtectionEngine;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BadgeSyncPayload(
        long revision,
        byte badgeBits,
        byte hazardIndex,
        byte hazardState,
        byte exposurePercent
) implements CustomPacketPayload {
    public static final Type<BadgeSyncPayload> TYPE =
            new Type<>(DtcSurvivalMod.id("badge_status"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BadgeSyncPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeVarLong(payload.revision);
                buffer.writeByte(payload.badgeBits);
                buffer.writeByte(payload.hazardIndex);
                buffer.writeByte(payload.hazardState);
                buffer.writeByte(payload.exposurePercent);
            }, buffer -> new BadgeSyncPayload(
                    buffer.readVarLong(), buffer.readByte(), buffer.readByte(),
                    buffer.readByte(), buffer.readByte()));

    public BadgeSyncPayload {
        // Built and discarded so that whatever the BadgeStatus constructor rejects also rejects
        // these bits, read as 0–255.
        new BadgeStatus(Byte.toUnsignedInt(badgeBits));
        // A value of -1 means no hazard; any other value must index BadgeType.ordered().
        if (hazardIndex < -1 || hazardIndex >= BadgeType.ordered().size()) {
            throw new IllegalArgumentException("invalid hazard index");
        }
        // The state byte must be a valid ordinal of HazardProtectionEngine.State.
        if (hazardState < 0 || hazardState >= HazardProtectionEngine.State.values().length) {
            throw new IllegalArgumentException("invalid hazard state");
        }
        // The byte is read unsigned, so -56 counts as 200 and is rejected.
        if (Byte.toUnsignedInt(exposurePercent) > 100) {
            throw new IllegalArgumentException("invalid exposure percent");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
