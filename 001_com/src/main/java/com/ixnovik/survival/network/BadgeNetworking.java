/*
 * Sends each player the hazard profile catalog and their badge and hazard status, but only when
 * something has changed since the last send. A concurrent map keyed by player UUID remembers the
 * last status fingerprint, its revision and the catalog generation for each player. When both
 * packets are due in one call, the catalog packet is sent before the badge packet.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.badge.BadgeStatus;
import com.ixnovik.survival.badge.HazardProfileManager;
import com.ixnovik.survival.badge.HazardRuntime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import de.calsator.neofab.neoforge.network.PacketDistributor;

public final class BadgeNetworking {
    private static final Map<UUID, Last> LAST = new ConcurrentHashMap<>();

    private BadgeNetworking() {}

    public static void syncIfChanged(
            ServerPlayer player,
            BadgeStatus status,
            HazardRuntime.View hazard
    ) {
        long catalogGeneration = HazardProfileManager.generation();
        Last previous = LAST.get(player.getUUID());
        // A player with no entry, or with an outdated generation, gets the full catalog again.
        if (previous == null || previous.catalogGeneration() != catalogGeneration) {
            PacketDistributor.sendToPlayer(player, HazardProfileSyncPayload.from(
                    catalogGeneration, HazardProfileManager.current()));
        }
        // A value of -1 stands for no active hazard.
        byte hazardIndex = hazard.hazard()
                .map(type -> (byte) type.bitIndex())
                .orElse((byte) -1);
        byte hazardState = (byte) hazard.state().ordinal();
        // Exposure becomes a whole percent clamped to 0–100, so 0.456 gives 46.
        byte exposure = (byte) Math.max(0, Math.min(100,
                Math.round(hazard.exposure() * 100.0F)));
        // Folds badge bits, hazard, state and exposure into one int, which is compared with the
        // stored value to decide whether to resend.
        int fingerprint = ((status.packedByte() & 0xFF) << 24)
                | ((hazardIndex & 0xFF) << 16)
                | ((hazardState & 0xFF) << 8)
                | (exposure & 0xFF);
        // A new catalog generation forces a badge resend even when the status is unchanged.
        if (previous == null
                || previous.fingerprint() != fingerprint
                || previous.catalogGeneration() != catalogGeneration) {
            // Revisions start at 1 and rise by one for each badge packet sent to that player.
            long revision = previous == null ? 1L : previous.revision() + 1L;
            PacketDistributor.sendToPlayer(player, new BadgeSyncPayload(
                    revision, status.packedByte(), hazardIndex, hazardState, exposure));
            LAST.put(player.getUUID(), new Last(fingerprint, revision, catalogGeneration));
        }
    }

    /**
     * Afterwards the next sync treats the player as new: the catalog is resent and the revision
     * restarts at 1.
     */
    public static void forget(UUID playerId) {
        LAST.remove(playerId);
    }

    /**
     * Drops every entry, so each player's next sync resends everything.
     */
    public static void clear() {
        LAST.clear();
    }

    private record Last(int fingerprint, long revision, long catalogGeneration) {}
}
