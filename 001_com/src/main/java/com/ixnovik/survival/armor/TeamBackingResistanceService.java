/*
 * Builds a team-backing read for one server player from snapshots of that player and of every
 * living, connected teammate in the same level. Each Frame records tick, connection, team, game
 * mode, position, movement, client intent and input, the block at the body position and a set of
 * locomotion flags. current() compares all of these with live state, so a frame stays valid only
 * within the tick and the position it was taken in. The frames' UUIDs and two deferred checks go
 * to TeamBackingRead.read. Everything must run on the server thread.
 */
package com.ixnovik.survival.armor;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public final class TeamBackingResistanceService {
    private TeamBackingResistanceService() {}

    /** Returns null off the server thread or when the player's state is not current. */
    public static TeamBackingRead.Result read(ServerPlayer player) {
        ServerLevel level = player.level();
        // Frames compare live state against a snapshot taken in this tick, so a call off the
        // server thread returns null instead of racing the tick.
        if (!level.getServer().isSameThread()) return null;
        Frame primary = new Frame(player, level);
        if (!primary.current()) return null;
        List<Frame> frames = new ArrayList<>();
        frames.add(primary);
        // Teammates are gathered only when the player has a team, so a teamless player yields one
        // frame. Teams are compared by identity, and the player list is copied before the loop.
        if (primary.team != null) for (ServerPlayer other : List.copyOf(level.getServer().getPlayerList().getPlayers())) {
            if (other == player || other.level() != level || other.getTeam() != primary.team) continue;
            Frame frame = new Frame(other, level);
            if (frame.current()) frames.add(frame);
        }
        // Ids keep frame order: the requesting player first, then teammates in player-list order.
        List<UUID> ids = frames.stream().map(frame -> frame.player.getUUID()).toList();
        return TeamBackingRead.read(player.getUUID(), ids,
            () -> CharacterProgressionApi.skillRanksBatchSnapshot(level.getServer(), ids).orElse(null),
            () -> frames.stream().allMatch(frame -> frame.current() && frame.team == primary.team));
    }

    private static final class Frame {
        private final ServerPlayer player; private final ServerLevel level; private final ServerGamePacketListenerImpl connection; private final PlayerTeam team;
        private final long tick; private final boolean creative; private final Vec3 position, movement, intent; private final Input input;
        private final BlockState bodyBlock; private final int locomotion;

        Frame(ServerPlayer player, ServerLevel level) {
            this.player = player; this.level = level; connection = player.connection; team = player.getTeam();
            tick = level.getGameTime(); creative = player.isCreative(); position = player.position(); movement = player.getKnownMovement();
            intent = player.getLastClientMoveIntent(); input = player.getLastClientInput();
            bodyBlock = level.getBlockState(player.blockPosition()); locomotion = locomotion(player);
        }

        boolean current() {
            // The last clause also requires the player list to still map this UUID to this same
            // object, so a player who reconnected as a new ServerPlayer fails the check.
            return level.getServer().isSameThread() && player.level() == level && level.getGameTime() == tick
                && player.connection == connection && connection != null && !player.hasDisconnected() && !player.isRemoved()
                && player.isAlive() && !player.isSpectator() && player.isCreative() == creative && player.getTeam() == team
                && player.position().equals(position) && player.getKnownMovement().equals(movement)
                && player.getLastClientMoveIntent().equals(intent) && player.getLastClientInput().equals(input)
                && level.getBlockState(player.blockPosition()) == bodyBlock && locomotion(player) == locomotion
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
        }

        private static int locomotion(ServerPlayer player) {
            // Packs nine movement states into one int so a single comparison detects any change;
            // for example, standing crouched on the ground gives 1 | 256 = 257.
            return (player.onGround() ? 1 : 0) | (player.isPassenger() ? 2 : 0) | (player.getAbilities().flying ? 4 : 0)
                | (player.isFallFlying() ? 8 : 0) | (player.isInWater() ? 16 : 0) | (player.isInLava() ? 32 : 0)
                | (player.isSwimming() ? 64 : 0) | (player.isSleeping() ? 128 : 0) | (player.isCrouching() ? 256 : 0);
        }
    }
}
