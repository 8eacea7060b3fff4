/*
 * Carries one data value of an open menu as menu id, data slot and value, and applies it to the
 * player's open menu when the ids match.
 */
package de.calsator.neofab.neoforge.network.payload;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Ein Datenwert eines offenen Menüs mit vollem int-Bereich (das Spiel sendet nur short). */
public record AdvancedContainerSetDataPayload(byte containerId, short dataId, int value) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AdvancedContainerSetDataPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("neoforge", "advanced_container_set_data"));

    /**
     * Writes the fields as byte, short, then variable-length int, and reads them back in that
     * order into the constructor; VAR_INT lets the value span the full int range.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AdvancedContainerSetDataPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BYTE, AdvancedContainerSetDataPayload::containerId,
                    ByteBufCodecs.SHORT, AdvancedContainerSetDataPayload::dataId,
                    ByteBufCodecs.VAR_INT, AdvancedContainerSetDataPayload::value,
                    AdvancedContainerSetDataPayload::new);

    @Override
    public Type<AdvancedContainerSetDataPayload> type() {
        return TYPE;
    }

    /** Setzt den Wert im offenen Menü des Spielers, wenn es das gemeinte ist. */
    public static void handle(AdvancedContainerSetDataPayload payload, IPayloadContext context) {
        // This payload is registered as client-bound, so player() here is the client's own player.
        var menu = context.player().containerMenu;
        // A payload meant for a different or already closed menu is dropped without effect.
        if (menu != null && menu.containerId == payload.containerId()) {
            menu.setData(payload.dataId(), payload.value());
        }
    }
}
