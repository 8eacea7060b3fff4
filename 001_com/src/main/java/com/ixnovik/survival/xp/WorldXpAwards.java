/*
 * Scales XP awards by the current world's XP percent, leaving them unchanged off the server thread
 * or when no server is running. scale does the arithmetic without overflowing, and award applies
 * it to the target total before passing it on.
 */
package com.ixnovik.survival.xp;

import de.ixvenia.pathweaver.progression.LevelProgressionRules;

import net.minecraft.server.MinecraftServer;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;

/** Skaliert XP-Vergaben linear mit dem XP-Prozent der Welt; positive Werte fallen bei Prozent > 0 nie auf 0. */
public final class WorldXpAwards {
    private WorldXpAwards() {}

    public static long scale(long baseXp, int xpPercent) {
        if (xpPercent < 0 || xpPercent > 1000) throw new IllegalArgumentException("Unsupported XP percentage");
        if (baseXp <= 0 || xpPercent == 100) return baseXp;
        if (xpPercent == 0) return 0L;
        long quotient = baseXp / 100L;
        long remaining = baseXp % 100L;
        // Splitting off the hundreds avoids multiplying baseXp by the percent directly, and the
        // remainder is rounded half up. For example, 250 at 33% gives 2 * 33 + (50 * 33 + 50) /
        // 100 = 66 + 17 = 83.
        long extra = (remaining * xpPercent + 50L) / 100L;
        // Returns Long.MAX_VALUE instead of letting the result overflow.
        if (quotient > (Long.MAX_VALUE - extra) / xpPercent) return Long.MAX_VALUE;
        // Keeps small awards from vanishing: 1 XP at 25% computes to 0 but returns 1.
        return Math.max(1L, quotient * xpPercent + extra);
    }

    public static long scaleForWorld(MinecraftServer server, long baseXp) {
        // With no server, off the server thread, or for non-positive amounts, the value passes
        // through unscaled.
        if (server == null || !server.isSameThread() || baseXp <= 0L) return baseXp;
        return scale(baseXp, XpWorldSettings.percent(server));
    }

    public static long scaledForCurrentWorld(long baseXp) {
        return scaleForWorld(ServerLifecycleHooks.getCurrentServer(), baseXp);
    }

    /** Null-XP darf verbucht werden bei MAX_LIFETIME_XP oder in einer laufenden 0%-Welt. */
    public static boolean mayRecordZero(long rawXp) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return rawXp == LevelProgressionRules.MAX_LIFETIME_XP
                || (server != null && server.isSameThread() && XpWorldSettings.percent(server) == 0);
    }

    public static LevelProgressionRules.Award award(long beforeXp, long afterXp) {
        // Only the gain from beforeXp to afterXp is scaled; beforeXp is passed on as given.
        long gain = scaledForCurrentWorld(afterXp - beforeXp);
        return LevelProgressionRules.award(beforeXp, gain > Long.MAX_VALUE - beforeXp ? Long.MAX_VALUE : beforeXp + gain);
    }
}
