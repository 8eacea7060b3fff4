/*
 * Receives trail-reading payloads on the client main thread and serves a radar view filtered to
 * what the compass can show. current() is the gate for every entry point. It clears everything
 * when the player, level or connection is missing or inconsistent, and clears again when the
 * network connection changes. It tells the projection when the player or level object changes.
 * accept, view, tick and the clone handler all go through it or repeat its checks before touching
 * the shared projection.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.TrailReadingPayload;
import com.ixnovik.survival.tracking.TrailReadingRules;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.ixvenia.dtccore.api.TrailRadarApi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;

/** Main-thread-only client sink for trail readings. */
public final class ClientTrailReading {
    private static final TrailReadingProjection PROJECTION = new TrailReadingProjection();
    /**
     * These fields are only compared by identity, to detect a new player object, level or
     * connection.
     */
    private static Object player;
    private static Object level;
    private static Object connection;

    private ClientTrailReading() {}

    private static boolean current() {
        Minecraft minecraft = Minecraft.getInstance();
        // Off the main thread this returns false without changing any state.
        if (!minecraft.isSameThread()) return false;

        if (minecraft.player == null
            || minecraft.level == null
            || minecraft.getConnection() == null
            || minecraft.player.connection != minecraft.getConnection()) {
            clear();
            return false;
        }

        Connection current = minecraft.getConnection().getConnection();
        // A new connection wipes the old readings first and then records the new connection.
        if (connection != current) { clear(); connection = current; }

        // This does not fire on the very first call after a clear, because player is still null
        // then.
        if (player != null && (player != minecraft.player || level != minecraft.level)) {
            PROJECTION.changedPlayerOrLevel();
        }

        player = minecraft.player;
        level = minecraft.level;
        return true;
    }

    public static void accept(TrailReadingPayload payload, IPayloadContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener listener = minecraft.getConnection();
        if (minecraft.isSameThread()
            && minecraft.player != null
            && listener != null
            && context.listener() == listener
            && minecraft.player.connection == listener
            && context.connection() == listener.getConnection()
            && payload.owner().equals(minecraft.player.getUUID())
            && current()) {
            // The dimension is passed as the string form of the player's level id.
            PROJECTION.accept(payload, listener.getConnection(), minecraft.player.level().dimension().identifier().toString());
        }
    }

    public static TrailRadarApi.View view() {
        // A dead player, or a failed current() check, always gets the empty view.
        if (!current() || !Minecraft.getInstance().player.isAlive()) return TrailRadarApi.View.EMPTY;

        TrailRadarApi.View view = PROJECTION.view();
        // Only the tracking phase is filtered; other phases are returned unchanged.
        if (view.phase() != TrailRadarApi.Phase.TRACKING) return view;

        LocalPlayer self = Minecraft.getInstance().player;
        boolean valid = true;
        // Marker positions are taken relative to the player's X and Z. If every marker passes, the
        // original view is returned without building a new list.
        for (TrailRadarApi.Marker marker : view.markers()) {
            if (!TrailReadingRules.onCompass(marker.x() - self.getX(), marker.z() - self.getZ())) {
                valid = false;
                break;
            }
        }
        if (valid) return view;

        java.util.List<TrailRadarApi.Marker> markers = view.markers().stream().filter(marker -> TrailReadingRules.onCompass(marker.x() - self.getX(), marker.z() - self.getZ())).toList();
        // If no marker survives the filter the whole view becomes EMPTY; otherwise the phase,
        // remaining ticks and dimension are kept.
        return markers.isEmpty() ? TrailRadarApi.View.EMPTY : new TrailRadarApi.View(view.phase(), view.remainingTicks(), view.dimension(), markers);
    }

    public static void tick() {
        if (current()) PROJECTION.tick();
    }

    public static void cloned(ClientPlayerNetworkEvent.Clone event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The clone is only accepted when it replaces the tracked player on the current
        // connection. The projection is then notified and the new player and level are recorded.
        if (minecraft.isSameThread()
            && event.getNewPlayer() == minecraft.player
            && event.getOldPlayer() == player
            && minecraft.getConnection() != null
            && Bruecke.connection(event) == minecraft.getConnection().getConnection()
            && minecraft.player.connection == minecraft.getConnection()) {
            PROJECTION.changedPlayerOrLevel();
            player = minecraft.player;
            level = minecraft.level;
        }
    }

    /** Clears all markers and forgets the tracked player, level and connection. */
    public static void clear() { PROJECTION.clear(); player = null; level = null; connection = null; }
}
