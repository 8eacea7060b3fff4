/*
 * Asks for a bulk inventory action on the container with the given id. The action travels as its
 * BulkInventoryAction wireId and comes back through fromWireId, so the wire value does not depend
 * on enum order. The constructor rejects a negative container id and a null action, and because
 * decode builds the record through that constructor, bad wire data fails there too.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.inventory.BulkInventoryAction;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record InventoryBulkActionPayload(
    int containerId,
    BulkInventoryAction action
) implements CustomPacketPayload {
    public static final Type<InventoryBulkActionPayload> TYPE = new Type<>(
        DtcSurvivalMod.id("inventory_bulk_action")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryBulkActionPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public InventoryBulkActionPayload decode(RegistryFriendlyByteBuf buffer) {
                int containerId = buffer.readVarInt();
                BulkInventoryAction action = BulkInventoryAction.fromWireId(buffer.readVarInt());
                return new InventoryBulkActionPayload(containerId, action);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, InventoryBulkActionPayload payload) {
                buffer.writeVarInt(payload.containerId());
                buffer.writeVarInt(payload.action().wireId());
            }
        };

    public InventoryBulkActionPayload {
        // This also runs on decode, so a negative id from the wire ends decoding with an
        // exception.
        if (containerId < 0) {
            throw new IllegalArgumentException("containerId must not be negative");
        }
        Objects.requireNonNull(action, "action");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
