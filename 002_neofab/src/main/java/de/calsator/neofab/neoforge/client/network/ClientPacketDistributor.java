/*
 * Sends payloads from the client to the server through NeoFab's Netz.
 */
package de.calsator.neofab.neoforge.client.network;

import de.calsator.neofab.Netz;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    /** Sends the payload and then the others, in order. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Netz.anServer(payload);
        for (CustomPacketPayload more : payloads) Netz.anServer(more);
    }
}
