/*
 * The network's admission checks for tree purchases: a player who is present and not spectating,
 * a rate gate per player, and the open menu the request was made in.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.config.ProgressionConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

final class TreePurchaseAdmission {
    private TreePurchaseAdmission() {}

    /** Empty when admitted; otherwise the code to answer with. */
    static Optional<PurchaseTreeResultPayload.Code> player(boolean serverThread, boolean current, boolean spectator) {
        if (!serverThread || !current) return Optional.of(PurchaseTreeResultPayload.Code.UNAVAILABLE);
        if (spectator) return Optional.of(PurchaseTreeResultPayload.Code.SPECTATOR);
        return Optional.empty();
    }

    /** The open menu must be the progression menu the request names. */
    static boolean menu(boolean progressionMenu, int openContainerId, int requestContainerId) {
        return progressionMenu && openContainerId == requestContainerId;
    }

    /** At most one request per player within the configured minimum interval. */
    static final class RateGate {
        private final Map<UUID, Long> last = new HashMap<>();

        synchronized boolean acquire(ServerPlayer player, long nanoTime) {
            long interval = ProgressionConfig.MINIMUM_UPGRADE_INTERVAL_MS.getAsInt() * 1_000_000L;
            Long previous = last.get(player.getUUID());
            if (previous != null && nanoTime - previous < interval) return false;
            last.put(player.getUUID(), nanoTime);
            return true;
        }
    }
}
