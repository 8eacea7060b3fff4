/*
 * Carries one step of a revisioned stream of recovery-marker changes for an owner and a session.
 * Revision 0 must be `RESET`. Later revisions `PUT` or `REMOVE` the marker with the given UUID at
 * a dimension and block position. The codec writes the fields in record order, and decoding goes
 * through the canonical constructor, which enforces the revision rule.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RecoveryMarkerPayload(
    UUID owner,
    UUID session,
    long revision,
    Operation operation,
    UUID marker,
    Identifier dimension,
    BlockPos position
) implements CustomPacketPayload {
    public static final Type<RecoveryMarkerPayload> TYPE =
            new Type<>(DtcSurvivalMod.id("recovery_marker"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RecoveryMarkerPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public RecoveryMarkerPayload decode(RegistryFriendlyByteBuf buffer) {
                // Arguments are evaluated left to right, so this read order must match the write
                // order in `encode`.
                return new RecoveryMarkerPayload(
                    buffer.readUUID(),
                    buffer.readUUID(),
                    buffer.readVarLong(),
                    buffer.readEnum(Operation.class),
                    buffer.readUUID(),
                    buffer.readIdentifier(),
                    buffer.readBlockPos()
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, RecoveryMarkerPayload payload) {
                buffer.writeUUID(payload.owner);
                buffer.writeUUID(payload.session);
                buffer.writeVarLong(payload.revision);
                buffer.writeEnum(payload.operation);
                buffer.writeUUID(payload.marker);
                buffer.writeIdentifier(payload.dimension);
                buffer.writeBlockPos(payload.position);
            }
        };

    public RecoveryMarkerPayload {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(session);
        Objects.requireNonNull(operation);
        Objects.requireNonNull(marker);
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(position);
        // `RESET` and revision 0 must occur together. `PUT` at revision 0 is rejected, and so is
        // `RESET` at revision 3.
        if (revision < 0 || (operation == Operation.RESET) != (revision == 0)) {
            throw new IllegalArgumentException("invalid marker sequence");
        }
        // Stores an immutable position, so a caller who still holds a mutable `BlockPos` cannot
        // later move the marker.
        var immutablePosition = position.immutable();
        if (immutablePosition != position) {
            position = immutablePosition;
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * `writeEnum`/`readEnum` carry these as ordinals, so reordering them changes what existing
     * wire values mean.
     */
    public enum Operation {
        RESET,
        PUT,
        REMOVE
    }
}
