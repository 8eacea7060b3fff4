/*
 * Produces a Quote pairing the player's current Motion with an endurance pace rank read from
 * CharacterProgressionApi. Returns null if the read is re-entrant or the state is stale. The rank
 * is empty when the motion does not qualify, the player is in creative build mode, or a quote was
 * already taken this tick. CURSORS records the last player and tick quoted per UUID. READING
 * blocks nested quotes on the same thread.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** Reads the endurance pace skill rank at most once per player tick. */
final class EndurancePaceSkillService {
    /**
     * One cursor per UUID, storing the player instance as well, so a new player object with the
     * same UUID is not blocked by an old cursor.
     */
    private static final Map<UUID, Cursor> CURSORS = new HashMap<>();
    private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

    private EndurancePaceSkillService() {}

    static @Nullable Quote quote(ServerPlayer player, SurvivalState expected) {
        ServerLevel level = player.level(); int tick = player.tickCount;
        if (Boolean.TRUE.equals(READING.get()) || !current(player, level, expected, tick))
            return null;
        var motion = motion(player);
        if (!EndurancePaceRules.matches(motion) || player.getAbilities().instabuild)
            return new Quote(OptionalInt.empty(), motion);
        Cursor cursor = CURSORS.get(player.getUUID());
        if (cursor != null && cursor.player() == player && cursor.tick() == tick)
            return new Quote(OptionalInt.empty(), motion);
        // The cursor is stored before the read, so even a read that ends in null uses up this
        // tick, and later calls in the same tick get an empty rank.
        CURSORS.put(player.getUUID(), new Cursor(player, tick));
        READING.set(true);
        try {
            // The rank snapshot is taken twice and must match. Player state, creative mode and
            // motion are checked again afterwards, so a result is returned only if nothing changed
            // during the call.
            var before = CharacterProgressionApi.skillRanksSnapshot(
                    level.getServer(), player.getUUID());
            var after = CharacterProgressionApi.skillRanksSnapshot(
                    level.getServer(), player.getUUID());
            if (!before.equals(after) || !current(player, level, expected, tick)
                    || player.getAbilities().instabuild || !motion.equals(motion(player)))
                return null;
            OptionalInt rank = before.isPresent() ? OptionalInt.of(before.orElseThrow().rank(
                    CharacterSkillRanks.Role.ENDURANCE_PACE)) : OptionalInt.empty();
            return new Quote(rank, motion);
        } finally { READING.remove(); }
    }

    private static boolean current(ServerPlayer player, ServerLevel level,
            SurvivalState state, int tick) {
        var server = level.getServer();
        return server.isSameThread() && player.level() == level && !player.isRemoved()
                && player.isAlive() && !player.isSpectator() && player.tickCount == tick
                && server.getPlayerList().getPlayer(player.getUUID()) == player
                && player.hasData(ModAttachments.SURVIVAL_STATE.get())
                && player.getData(ModAttachments.SURVIVAL_STATE.get()) == state;
    }

    private static EndurancePaceRules.Motion motion(ServerPlayer player) {
        var input = player.getLastClientInput();
        var intent = player.getLastClientMoveIntent();
        var knownMotion = player.getKnownMovement();
        boolean baseAllowed = !player.isPassenger() && !player.getAbilities().flying
                && !player.isFallFlying() && !player.onClimbable() && !player.isSleeping()
                && !player.isInLava();
        // Crouching or holding shift counts as not grounded. Shift together with jump also counts
        // as vertical intent, which only affects the swimming branch of `matches`.
        boolean grounded = player.onGround() && !player.isCrouching() && !input.shift();
        return new EndurancePaceRules.Motion(baseAllowed, player.isSprinting(),
                player.isSwimming(), player.isInWater(), grounded, intent.x, intent.z,
                input.jump() || input.shift(), knownMotion.x, knownMotion.y, knownMotion.z);
    }

    static void forget(ServerPlayer player) {
        Cursor cursor = CURSORS.get(player.getUUID());
        // Removes the cursor only when it belongs to this exact player instance, leaving a newer
        // player's entry with the same UUID in place.
        if (cursor != null && cursor.player() == player) CURSORS.remove(player.getUUID());
    }

    static void clear() {
        CURSORS.clear();
        READING.remove();
    }

    private record Cursor(ServerPlayer player, int tick) {}
    record Quote(OptionalInt rank, EndurancePaceRules.Motion motion) {}
}
