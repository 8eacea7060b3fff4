/*
 * An empty signal payload named `open_inventory_crafting`. It carries no body, and
 * `StreamCodec.unit` decodes every copy to the same instance.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenInventoryCraftingPayload() implements CustomPacketPayload {
    public static final Type<OpenInventoryCraftingPayload> TYPE =
            new Type<>(DtcSurvivalMod.id("open_inventory_crafting"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenInventoryCraftingPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenInventoryCraftingPayload());

    /**
     * Returns the concrete `Type` rather than the wildcard type the interface declares.
     */
    @Override
    public Type<OpenInventoryCraftingPayload> type() {
        return TYPE;
    }
}
