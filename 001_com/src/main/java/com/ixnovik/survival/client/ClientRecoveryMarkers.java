/*
 * Receives recovery-marker payloads and exposes the resulting markers to the radar through a
 * single shared projection. accept forwards a payload only on the client main thread. The payload
 * must also have arrived on the current connection and belong to the local player. clear empties
 * the projection.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.RecoveryMarkerPayload;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.ixvenia.dtccore.api.RecoveryRadarApi;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** Owner-verified recovery markers for dtc_core's radar. */
public final class ClientRecoveryMarkers {
    private static final RecoveryMarkerProjection PROJECTION = new RecoveryMarkerProjection();

    private ClientRecoveryMarkers() {
    }

    public static List<RecoveryRadarApi.Marker> markers() {
        return PROJECTION.markers();
    }

    public static void accept(RecoveryMarkerPayload payload, IPayloadContext context) {
        Minecraft instance = Minecraft.getInstance();
        ClientPacketListener listener = instance.getConnection();
        // Every condition must hold: main thread, a live local player, and the same listener and
        // connection on the context, the player and the client. The payload owner must equal the
        // local player's UUID, so payloads for other players or stale connections are silently
        // dropped.
        if (instance.isSameThread()
            && instance.player != null
            && listener != null
            && listener == context.listener()
            && instance.player.connection == listener
            && context.connection() == listener.getConnection()
            && instance.player.getUUID().equals(payload.owner())) {
            // The current network connection is passed along with the payload, so the projection
            // can tie its markers to it.
            PROJECTION.accept(payload, listener.getConnection());
        }
    }

    public static void clear() {
        PROJECTION.clear();
    }
}
