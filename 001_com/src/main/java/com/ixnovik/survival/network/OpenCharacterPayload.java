/*
 * An empty signal payload whose meaning lies entirely in its type. `StreamCodec.unit` writes
 * nothing and returns one shared instance on decode.
 */
package com.ixnovik.survival.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OpenCharacterPayload() implements CustomPacketPayload {
    /**
     * The id is built directly from the `b7_survival` namespace instead of through
     * `DtcSurvivalMod.id`. Both sides must register the same id.
     */
    public static final CustomPacketPayload.Type<OpenCharacterPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("b7_survival", "open_character"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCharacterPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenCharacterPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
