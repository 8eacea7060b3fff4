/*
 * Gives stamina back a short time after a confirmed brawling kill. confirmed queues an amount per
 * player in PENDING, and tick releases an entry to applyOnce once BrawlingKillStaminaRules.ready
 * says the delay has passed. Death, logout, respawn cloning, a dimension change or server stop
 * discards a player's queue. Every stage checks eligibility and the brawling snapshot again, so
 * stale entries are dropped instead of applied, and failures are logged without retry.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.combat.BrawlingSkillConsumer;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.network.SurvivalNetworking;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;

public final class BrawlingKillStamina {
    /**
     * Keys compare by reference, so a new player object after respawn starts with its own queue.
     */
    private static final Map<ServerPlayer, List<Pending>> PENDING =
            new IdentityHashMap<>();
    /**
     * Stops tick from running again while it is already running.
     */
    private static boolean ticking;

    private BrawlingKillStamina() {
    }

    public static void install(IEventBus events) {
        events.addListener(BrawlingKillStamina::tick);

        events.addListener((LivingDeathEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) PENDING.remove(player);
        });
        events.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) PENDING.remove(player);
        });
        events.addListener((PlayerEvent.Clone event) -> {
            // Both the old and new player objects are cleared, so no kill from before respawn pays
            // out to either.
            if (event.getOriginal() instanceof ServerPlayer original) PENDING.remove(original);
            if (event.getEntity() instanceof ServerPlayer clone) PENDING.remove(clone);
        });
        events.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) PENDING.remove(player);
        });
        events.addListener((ServerStoppedEvent event) -> PENDING.clear());
    }

    /** Schedules a delayed stamina restore for a kill made at the given brawling rank. */
    public static void confirmed(ServerPlayer player, Level deathLevel, int rank) {
        try {
            if (!(deathLevel instanceof ServerLevel level)
                    || !eligible(player, level)) return;
            // Ranks without an amount give 0 and schedule nothing.
            int amount = BrawlingKillStaminaRules.amount(rank);
            var confirmedState = BrawlingSkillConsumer.snapshot(player).orElse(null);
            // The rank passed in must match the player's current snapshot, and eligibility is
            // checked again after reading it.
            if (amount == 0 || confirmedState == null || confirmedState.rank() != rank
                    || !eligible(player, level)) return;

            long killedAt = level.getGameTime();
            if (killedAt < 0L) return;

            List<Pending> playerPending =
                    PENDING.computeIfAbsent(player, ignored -> new ArrayList<>());
            // Kills in the same level, tick and rank merge into one entry, so two rank-4 kills on
            // one tick become a single 40. The sum is done in double and capped at
            // Float.MAX_VALUE.
            for (int index = 0; index < playerPending.size(); index++) {
                Pending pending = playerPending.get(index);
                if (pending.level == level && pending.killedAt == killedAt && pending.rank == rank) {
                    float total = (float) Math.min(Float.MAX_VALUE,
                            (double) pending.amount + amount);
                    playerPending.set(index, new Pending(level, killedAt, rank, total));
                    return;
                }
            }
            playerPending.add(new Pending(level, killedAt, rank, amount));
        } catch (RuntimeException exception) {
            DtcSurvivalMod.LOGGER.warn("Brawling kill recovery could not be scheduled; no retry", exception);
        }
    }

    private static void tick(ServerTickEvent.Post event) {
        if (ticking || !event.getServer().isSameThread()) return;
        ticking = true;
        try {
            // Iterates over a copy of the keys because entries are removed from PENDING inside the
            // loop.
            for (ServerPlayer player : new ArrayList<>(PENDING.keySet())) {
                List<Pending> playerPending = PENDING.get(player);
                if (playerPending == null) continue;
                ServerLevel level = player.level();
                // A player who no longer qualifies, or whose level runs on a different server than
                // the one ticking, loses the whole queue.
                if (!eligible(player, level) || level.getServer() != event.getServer()) {
                    PENDING.remove(player);
                    continue;
                }
                Optional<CharacterProgressionApi.BrawlingSnapshot> snapshot;
                try {
                    snapshot = BrawlingSkillConsumer.snapshot(player);
                } catch (RuntimeException exception) {
                    PENDING.remove(player);
                    DtcSurvivalMod.LOGGER.warn(
                            "Brawling kill recovery view unavailable; pending additions discarded",
                            exception);
                    continue;
                }
                if (snapshot.isEmpty() || !eligible(player, level)) {
                    PENDING.remove(player);
                    continue;
                }
                List<Pending> due = new ArrayList<>();
                Iterator<Pending> iterator = playerPending.iterator();
                while (iterator.hasNext()) {
                    Pending pending = iterator.next();
                    // Drops entries from another level, entries made at a rank the player no
                    // longer has, and entries stamped later than the current game time.
                    if (pending.level != level || pending.rank != snapshot.get().rank()
                            || level.getGameTime() < pending.killedAt) {
                        iterator.remove();
                        continue;
                    }
                    // With DELAY_TICKS at 20, a kill at tick 1000 becomes due at tick 1020.
                    if (BrawlingKillStaminaRules.ready(pending.killedAt, level.getGameTime())) {
                        iterator.remove();
                        due.add(pending);
                    }
                }
                // Due entries leave the queue before they are applied, so each is attempted at
                // most once.
                if (playerPending.isEmpty()) PENDING.remove(player);
                for (Pending pending : due) applyOnce(player, pending);
            }
        } finally {
            ticking = false;
        }
    }

    /**
     * Writes restored stamina only if the brawling snapshot is present, matches the entry's rank,
     * shares its owner revision with the vitals snapshot, and reads the same twice. It never
     * creates survival state, so a player without the attachment gets nothing.
     */
    private static void applyOnce(ServerPlayer player, Pending pending) {
        try {
            if (!eligible(player, pending.level)) return;
            var before = BrawlingSkillConsumer.snapshot(player).orElse(null);
            var vitals = CharacterProgressionApi.vitalsSnapshot(
                            pending.level.getServer(), player.getUUID())
                    .orElse(null);
            if (before == null || vitals == null || before.rank() != pending.rank
                    || before.ownerRevision() != vitals.ownerRevision() || !eligible(player, pending.level)) {
                return;
            }
            var current = BrawlingSkillConsumer.snapshot(player).orElse(null);
            if (!before.equals(current) || !eligible(player, pending.level)) return;
            var attachment = ModAttachments.SURVIVAL_STATE.get();
            var existing = player.<SurvivalState>getExistingDataOrNull(attachment);
            if (existing == null) return;
            var next = BrawlingKillStaminaRules.restore(existing, vitals, pending.amount);
            if (next.equals(existing)) return;
            // setData returns the prior value. Both that value and the re-read one are compared by
            // reference to confirm this write landed; otherwise a warning is logged and no sync is
            // sent.
            var previous = player.<SurvivalState>setData(attachment, next);
            var committed = player.<SurvivalState>getExistingDataOrNull(attachment);
            if (previous != existing || committed != next || !eligible(player, pending.level)) {
                DtcSurvivalMod.LOGGER.warn("Brawling kill recovery write unconfirmed; no retry");
                return;
            }
            SurvivalNetworking.syncIfChanged(player, next);
        } catch (RuntimeException exception) {
            DtcSurvivalMod.LOGGER.warn("Brawling kill recovery failed or became uncertain; no retry", exception);
        }
    }

    /**
     * True only on the server thread, for a live player in this level who is neither a spectator
     * nor in instabuild mode and is still the registered player for their UUID.
     */
    private static boolean eligible(ServerPlayer player, ServerLevel level) {
        return level.getServer().isSameThread()
                && player.level() == level && !player.isRemoved()
                && player.isAlive() && !player.isSpectator()
                && !player.getAbilities().instabuild
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private record Pending(ServerLevel level, long killedAt, int rank, float amount) {
    }
}
