/*
 * Gives native XP back as a refund. While a refund is being paid the player is marked active, so
 * the XP-change listener leaves the amount alone (no Bright Harvest bonus on a refund).
 */
package de.ixvenia.pathweaver.progression;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class ExperienceRefund {
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

    private ExperienceRefund() {}

    public static boolean active(UUID playerId) {
        return ACTIVE.contains(playerId);
    }

    /** Pays amount native XP; a nested refund for the same player keeps the outer mark. */
    public static void refund(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        boolean outer = ACTIVE.add(player.getUUID());
        try {
            player.giveExperiencePoints(amount);
        } finally {
            if (outer) ACTIVE.remove(player.getUUID());
        }
    }
}
