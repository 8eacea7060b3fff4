/*
 * Heals a hurt player once per second and pays for the heal in advance by debiting hydration; the
 * heal is refused while fullness or hydration is near empty. A Cursor per player is kept across
 * ticks in a static map; it records the last pulse tick and whether each need was blocked, so the
 * block thresholds are sticky. SurvivalEngine calls tick after publishing its own state,
 * recoveryAllowed shares the same block test, and forget and clear remove cursors. Every later
 * step rechecks that the player and the attached state object are unchanged, and stops if either
 * has changed.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.armor.TeamBackingRead;
import com.ixnovik.survival.armor.TeamBackingResistanceService;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.network.SurvivalNetworking;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Steady Healing: a small periodic heal that is paid for with hydration. */
public final class SteadyHealingService {
    /**
     * Keyed by UUID, but each entry stores its ServerPlayer, so a new player object with the same
     * UUID ignores a stale entry.
     */
    private static final Map<UUID, Cursor> CURSORS = new HashMap<>();

    private SteadyHealingService() {
    }

    static void tick(ServerPlayer player) {
        ServerLevel started = player.level();
        SurvivalState loadedState = player.hasData(ModAttachments.SURVIVAL_STATE)
                ? player.getData(ModAttachments.SURVIVAL_STATE) : null;
        if (!eligible(player, started) || loadedState == null) {
            return;
        }
        // The block flags are refreshed on every call, including ticks that will not pulse.
        Cursor cursor = observeNeeds(player, loadedState);
        boolean initiallyBlocked = cursor.foodBlocked() || cursor.waterBlocked();
        int tick = player.tickCount;
        // A pulse happens only on ticks divisible by 20 and at most once per tick. Both needs must
        // be unblocked and health must be below maximum.
        if (tick % 20 != 0 || cursor.lastPulse() == tick || initiallyBlocked || !player.isHurt()) {
            return;
        }
        // The pulse tick is recorded before healing, so a second call in the same tick returns
        // early.
        CURSORS.put(player.getUUID(), new Cursor(player, tick, cursor.foodBlocked(), cursor.waterBlocked()));
        float beforeHealth = player.getHealth();
        float beforeMaximum = player.getMaxHealth();
        TeamBackingRead.Result shared = TeamBackingResistanceService.read(player);
        // Reading the team backing must not change the attached state or the exact health and
        // maximum bits. Any change abandons the pulse, and only the cursor stays updated.
        if (shared == null || !current(player, started, loadedState, tick)
                || Float.floatToIntBits(player.getHealth()) != Float.floatToIntBits(beforeHealth)
                || Float.floatToIntBits(player.getMaxHealth()) != Float.floatToIntBits(beforeMaximum)) {
            return;
        }
        CharacterSkillRanks.Snapshot ranks = shared.recipient();
        int steadyRank = ranks.rank(CharacterSkillRanks.Role.STEADY_HEALING);
        int needsRank = ranks.rank(CharacterSkillRanks.Role.MEASURED_NEEDS);
        float requested = SteadyHealingRules.requestedHealth(
                steadyRank, beforeHealth, beforeMaximum, shared.highestTeamRank());
        if (requested <= 0.0F) {
            return;
        }
        // Example: health 19 of 20 at rank 3 with no team gives 0.01 health. With Measured Needs
        // rank 2 that heal costs 0.0027 hydration.
        float scheduledWater = SteadyHealingRules.prepaidWater(
                loadedState.hydration(), requested, needsRank);
        // Rejects a debit that costs nothing or is NaN. Also rejects one that would leave
        // hydration at or below 2% of its maximum.
        if (!(scheduledWater < loadedState.hydration()) || scheduledWater <= loadedState.maxHydration() * 0.02F) {
            return;
        }
        SurvivalStateEditor debited = new SurvivalStateEditor(loadedState);
        debited.hydration = scheduledWater;
        SurvivalState prepaidState = debited.build();
        // The debit is attached before the heal. If a check below fails, the water stays spent and
        // no heal is applied.
        player.setData(ModAttachments.SURVIVAL_STATE, prepaidState);
        if (!SteadyHealingService.current(player, started, prepaidState, tick)) {
            return;
        }
        player.heal(requested);
        // Syncs only if healing left the prepaid state attached.
        if (SteadyHealingService.current(player, started, prepaidState, tick)) {
            SurvivalNetworking.syncIfChanged(player, prepaidState);
        }
    }

    /** Whether fullness and hydration are currently above the healing block thresholds. */
    public static boolean recoveryAllowed(ServerPlayer player) {
        ServerLevel level = player.level();
        if (!eligible(player, level)) {
            return false;
        }
        SurvivalState state = player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE);
        if (state == null) {
            return false;
        }
        Cursor cursor = observeNeeds(player, state);
        return !cursor.foodBlocked() && !cursor.waterBlocked();
    }

    /**
     * Carries the last pulse tick over from the previous cursor. A first observation uses
     * tickCount - 1, so it can never match the current tick.
     */
    private static Cursor observeNeeds(ServerPlayer player, SurvivalState state) {
        Cursor previous = CURSORS.get(player.getUUID());
        if (previous != null && previous.owner() != player) {
            previous = null;
        }
        // Without a prior cursor, or while already blocked, the stricter 4% threshold applies; otherwise 2%.
        boolean fullnessBlocked = SteadyHealingRules.needsBlocked(
                state.fullness(), state.maxFullness(), previous == null || previous.foodBlocked());
        boolean hydrationBlocked = SteadyHealingRules.needsBlocked(
                state.hydration(), state.maxHydration(), previous == null || previous.waterBlocked());
        Cursor observed = new Cursor(player,
                previous == null ? player.tickCount - 1 : previous.lastPulse(), fullnessBlocked, hydrationBlocked);
        CURSORS.put(player.getUUID(), observed);
        return observed;
    }

    /**
     * Requires the server thread, the same level, and a live player who is not a spectator and not
     * in creative mode. The player must also still be the player list's entry for its UUID.
     */
    private static boolean eligible(ServerPlayer player, ServerLevel level) {
        MinecraftServer server = level.getServer();
        return server.isSameThread() && player.level() == level && !player.isRemoved() && player.isAlive()
                && !player.isSpectator() && !player.getAbilities().instabuild
                && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /**
     * Compares the state by identity, so any replacement, even one with equal values, makes this
     * false.
     */
    private static boolean current(ServerPlayer player, ServerLevel level, SurvivalState loadedState, int tick) {
        return eligible(player, level) && player.tickCount == tick
                && player.hasData(ModAttachments.SURVIVAL_STATE)
                && player.getData(ModAttachments.SURVIVAL_STATE) == loadedState;
    }

    /**
     * An entry owned by a different player object with the same UUID is left in place.
     */
    static void forget(ServerPlayer player) {
        Cursor cursor = CURSORS.get(player.getUUID());
        if (cursor != null && cursor.owner() == player) {
            CURSORS.remove(player.getUUID());
        }
    }

    static void clear() {
        CURSORS.clear();
    }

    private record Cursor(ServerPlayer owner, int lastPulse, boolean foodBlocked, boolean waterBlocked) {
    }
}
