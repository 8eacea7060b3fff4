/*
 * Lets a server player's Pain Control rank cancel an electric-hit reaction. electricHit captures a
 * Context of the player at hit time and gives PainStunAttempt three suppliers: the skill-rank
 * snapshot from CharacterProgressionApi, the player's next random float as the roll, and
 * Context.current as the validity check.
 */
package com.ixnovik.survival.compat.stun;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

/**
 * Lets a player's Pain Control rank resist an electric stun. The reaction is suppressed only when the
 * resistance check passes; check failures fail open to the reaction, while failures of the reaction itself
 * propagate.
 */
public final class PainStunResistance {
    private PainStunResistance() {
    }

    public static void electricHit(Entity target, Runnable reaction) {
        // Non-player targets get a null context; the validity supplier tests it first, so decide
        // returns false before the snapshot or roll suppliers would use it, and the reaction
        // always runs.
        Context context = target instanceof ServerPlayer player ? new Context(player) : null;
        PainStunAttempt.run(
                () -> CharacterProgressionApi.skillRanksSnapshot(context.level.getServer(), context.owner)
                        .orElse(null),
                () -> context.player.getRandom().nextFloat(),
                () -> context != null && context.current(),
                reaction);
    }

    private static final class Context {
        final ServerPlayer player;
        final UUID owner;
        final ServerLevel level;
        final ServerGamePacketListenerImpl connection;
        final long gameTime;
        final int playerTick;

        /**
         * Records identity, level, connection and both tick counters at hit time so current can
         * compare against them later.
         */
        Context(ServerPlayer player) {
            this.player = player;
            owner = player.getUUID();
            level = player.level();
            connection = player.connection;
            gameTime = level.getGameTime();
            playerTick = player.tickCount;
        }

        /**
         * True only on the server thread while the same connected, living player, not a spectator
         * and without infinite materials, is still in the captured level within the same game tick
         * and player tick.
         */
        boolean current() {
            return level.getServer().isSameThread()
                    && player.level() == level && owner.equals(player.getUUID())
                    && player.connection == connection && connection != null && connection.player == player
                    && !player.hasDisconnected() && !player.isRemoved() && player.isAlive()
                    && !player.isSpectator() && !player.hasInfiniteMaterials()
                    && level.getGameTime() == gameTime && player.tickCount == playerTick
                    && level.getServer().getPlayerList().getPlayer(owner) == player;
        }
    }
}
