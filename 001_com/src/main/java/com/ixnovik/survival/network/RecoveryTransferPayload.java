/*
 * Names a container id and a `RecoveryTransferMode`, with the mode sent as its ordinal. `decode`
 * rejects a container id outside 0 to 32767 and a mode index that does not exist. `encode` writes
 * both values unchecked. The type id is built directly from the `b7_survival` namespace, and both
 * sides must register that same id.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.menu.RecoveryTransferMode;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RecoveryTransferPayload(
    int containerId,
    RecoveryTransferMode mode
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RecoveryTransferPayload> TYPE =
        new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("b7_survival", "recovery_transfer"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RecoveryTransferPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public RecoveryTransferPayload decode(RegistryFriendlyByteBuf buf) {
                var containerId = buf.readVarInt();
                var modeId = buf.readVarInt();
                // With three modes, for example, a `modeId` of 3 fails this check, as does a
                // container id of 40000.
                if (containerId < 0 || containerId > 32767
                    || modeId < 0 || modeId >= RecoveryTransferMode.values().length) {
                    throw new IllegalArgumentException("invalid recovery transfer request");
                }
                return new RecoveryTransferPayload(
                    containerId,
                    RecoveryTransferMode.values()[modeId]
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, RecoveryTransferPayload payload) {
                buf.writeVarInt(payload.containerId);
                // The mode goes out as its ordinal, so reordering `RecoveryTransferMode` changes
                // which mode a received index selects.
                buf.writeVarInt(payload.mode.ordinal());
            }
        };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
