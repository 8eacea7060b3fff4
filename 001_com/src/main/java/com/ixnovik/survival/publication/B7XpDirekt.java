/*
 * Makes the nearest living non-spectator player within 48 blocks absorb an experience orb on the
 * server through the orb's own touch logic. It returns true only when the orb ends up removed, and
 * false on the client, when no such player exists, or on any exception.
 */
package com.ixnovik.survival.publication;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;

/**
 * Führt nur den vanillebestimmten XP-Orb-Eintritt auf dem Server aus.
 */
public final class B7XpDirekt {
    private B7XpDirekt() {}

    public static boolean einsammeln(ExperienceOrb orb) {
        try {
            // Hands the orb to the nearest living, non-spectator player on the server side.
            if (orb.isRemoved() || !(orb.level() instanceof ServerLevel level)) {
                return false;
            }
            Player player = level.getNearestPlayer(orb.getX(), orb.getY(), orb.getZ(), 48.0D,
                    candidate -> candidate.isAlive() && !candidate.isSpectator());
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return false;
            }
            // Bounded number of touches until the orb is fully absorbed.
            for (int attempt = 0; attempt < 256 && !orb.isRemoved(); attempt++) {
                // Resetting the pickup delay before every touch lets each pass absorb again, and
                // the 256-pass cap ends the loop if the orb is never removed.
                serverPlayer.takeXpDelay = 0;
                orb.playerTouch(serverPlayer);
            }
            return orb.isRemoved();
        } catch (Throwable throwable) {
            return false;
        }
    }
}
