/*
 * Helpers for the respawn screen. One checks that a received offer payload belongs to the current
 * death, and the other maps the payload's status onto RespawnScreenState.Offer.
 */
package com.ixnovik.survival.respawn;

import com.ixnovik.survival.network.DeathRespawnOfferPayload;

import java.util.UUID;

import net.minecraft.resources.Identifier;

/** Matching and status mapping for respawn offers. */
public final class RespawnOfferGate {
    private RespawnOfferGate() {
    }

    /** Whether the offer belongs to the given player, entity and dimension. */
    public static boolean sameDeath(final UUID playerId, final int entityId, final Identifier dimension,
            final DeathRespawnOfferPayload offer) {
        // A null offer, player or dimension gives false instead of throwing; all three of player,
        // entity id and dimension must match.
        return offer != null && playerId != null && dimension != null && playerId.equals(offer.playerId())
                && entityId == offer.entityId() && dimension.equals(offer.dimension());
    }

    /** Maps a payload status to the screen's offer; null maps to NONE. */
    public static RespawnScreenState.Offer offerOf(final DeathRespawnOfferPayload.Status status) {
        if (status == null) {
            return RespawnScreenState.Offer.NONE;
        }
        // The switch expression has no default, so every status constant must be mapped here or
        // compilation fails.
        return switch (status) {
            case READY -> RespawnScreenState.Offer.READY;
            case NO_BAG -> RespawnScreenState.Offer.NO_BAG;
            case NO_SAFE_POINT -> RespawnScreenState.Offer.NO_SAFE_POINT;
        };
    }
}
