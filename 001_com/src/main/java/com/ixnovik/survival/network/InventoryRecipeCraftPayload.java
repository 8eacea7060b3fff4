/*
 * Asks for a craft in a container menu and names the recipe in one of two ways: by a non-negative
 * display id, or by a recipe identifier when displayId is -1. The identifier is on the wire only
 * in the second case. Encode writes it when present and decode reads it only after seeing -1, so
 * the two forms can share one packet type.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record InventoryRecipeCraftPayload(
    int containerId,
    int displayId,
    Optional<Identifier> recipeId
) implements CustomPacketPayload {
    public static final Type<InventoryRecipeCraftPayload> TYPE = new Type<>(
        DtcSurvivalMod.id("inventory_recipe_craft")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryRecipeCraftPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public InventoryRecipeCraftPayload decode(RegistryFriendlyByteBuf buffer) {
                int containerId = buffer.readVarInt();
                int displayId = buffer.readVarInt();
                // For example, displayId 5 reads nothing more and gives Optional.empty(), while -1
                // reads one identifier from the stream.
                Optional<Identifier> recipeId = displayId == -1
                    ? Optional.of(buffer.readIdentifier())
                    : Optional.empty();
                return new InventoryRecipeCraftPayload(containerId, displayId, recipeId);
            }

            @Override
            public void encode(
                RegistryFriendlyByteBuf buffer,
                InventoryRecipeCraftPayload payload
            ) {
                buffer.writeVarInt(payload.containerId());
                buffer.writeVarInt(payload.displayId());
                // An empty recipeId writes nothing, which matches decode reading an identifier
                // only after a displayId of -1.
                payload.recipeId().ifPresent(((FriendlyByteBuf) buffer)::writeIdentifier);
            }
        };

    public InventoryRecipeCraftPayload {
        Objects.requireNonNull(recipeId, "recipeId");
        // Exactly one descriptor is allowed: displayId 3 with an identifier throws, and so does -1
        // without one. Values below -1 are rejected as well.
        if (containerId < 0
            || displayId < -1
            || ((displayId == -1) != recipeId.isPresent())) {
            throw new IllegalArgumentException(
                "Inventory craft requires one recipe descriptor and a valid menu ID"
            );
        }
    }

    @Override
    public Type<InventoryRecipeCraftPayload> type() {
        return TYPE;
    }
}
