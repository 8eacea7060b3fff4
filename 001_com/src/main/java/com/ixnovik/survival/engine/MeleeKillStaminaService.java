/*
 * Grants delayed stamina restores for melee kills. A caller captures a Ticket, which binds it to a
 * per-player Session, then confirms it with the owner's observation, and confirmation queues the
 * amount together with the game time of the kill. Each post-server tick walks the sessions and
 * totals the queued items that are ready. It then re-reads progression, vitals and the survival
 * attachment, and writes the restored state only if every read in that tick agrees. Sessions live
 * in a static identity map and are dropped on death, logout, cloning, dimension change, server
 * stop or any inconsistency, which discards their pending restores with no retry.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.combat.CombatRecoveryRules;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.network.SurvivalNetworking;
import com.ixnovik.survival.registry.ModAttachments;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class MeleeKillStaminaService {

    /**
     * Keyed by object identity, so a replacement ServerPlayer with the same UUID never reuses an
     * old session.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new IdentityHashMap<>();
    /**
     * Stops a nested tick pass from starting while one is already running.
     */
    private static boolean ticking;

    private MeleeKillStaminaService() {}

    public static void install(IEventBus bus) {
        Bruecke.addListener(bus, MeleeKillStaminaService::tick, ServerTickEvent.Post.class);
        Bruecke.addListener(
                bus,
                EventPriority.HIGHEST,
                true,
                event -> {
                    if (event.getEntity() instanceof ServerPlayer player) invalidate(player);
                },
                LivingDeathEvent.class);
        Bruecke.addListener(
                bus,
                event -> {
                    if (event.getEntity() instanceof ServerPlayer player) invalidate(player);
                },
                PlayerEvent.PlayerLoggedOutEvent.class);
        Bruecke.addListener(
                bus,
                event -> {
                    if (event.getOriginal() instanceof ServerPlayer player) invalidate(player);
                    if (event.getEntity() instanceof ServerPlayer player) invalidate(player);
                },
                PlayerEvent.Clone.class);
        Bruecke.addListener(
                bus,
                event -> {
                    if (event.getEntity() instanceof ServerPlayer player) invalidate(player);
                },
                PlayerEvent.PlayerChangedDimensionEvent.class);
        Bruecke.addListener(bus, event -> {
            // Every queue is invalidated before the map is emptied, so no pending restore survives
            // a server stop.
            for (Session session : SESSIONS.values()) session.queue.invalidate();
            SESSIONS.clear();
        }, ServerStoppedEvent.class);
    }

    /**
     * Returns null for a family the rules reject, for an ineligible player, or when the existing
     * session is busy. A stale session is discarded and replaced, and several tickets can share
     * one session.
     */
    public static Ticket capture(ServerPlayer player, CharacterSkillRanks.Role family) {
        if (!MeleeKillStaminaRules.family(family) || !eligible(player, player.level(), player.connection)) {
            return null;
        }
        Session current = SESSIONS.get(player);
        // A busy session is invalidated even though the ticket is refused, so a capture during a
        // running update cancels that player's pending restores.
        if (current != null && (!current(current) || current.busy)) {
            invalidate(player);
            if (current.busy) return null;
            current = null;
        }
        if (current == null) {
            current = new Session(player);
            SESSIONS.put(player, current);
        }
        return new Ticket(current, family);
    }

    /**
     * Only checks that the rank maps to a positive amount, and does not consume the ticket.
     */
    public static boolean hasBonus(Ticket ticket, CharacterSkillRanks.Snapshot ranks) {
        return ticket != null && ranks != null
                && MeleeKillStaminaRules.amount(ticket.family, ranks.rank(ticket.family)) > 0;
    }

    public static void confirmed(Ticket ticket, CombatRecoveryRules.Observation owner) {
        // The ticket is marked used before any other check, so a confirmation that fails for any
        // reason cannot be repeated with the same ticket.
        if (ticket == null || ticket.used) return;
        ticket.used = true;
        Session session = ticket.session;
        if (!current(session) || session.busy || owner == null) return;
        int amount = MeleeKillStaminaRules.amount(ticket.family, owner.ranks().rank(ticket.family));
        if (amount == 0) return;
        session.busy = true;
        try {
            long time = session.level.getGameTime();
            int ticks = session.player.tickCount;
            // A new observation is read inside this tick. If it does not match the caller's
            // observation, the whole session is discarded.
            CombatRecoveryRules.Observation current = observe(session, time, ticks);
            if (!CombatRecoveryRules.compatible(owner, current)) {
                invalidate(session);
                return;
            }
            // If the tick moved during the reads, only this kill is dropped and the session stays.
            if (!current(session, time, ticks)) return;
            session.queue.offer(time, ticket.family, current, amount);
        } catch (RuntimeException exception) {
            invalidate(session);
            DtcSurvivalMod.LOGGER.warn("Melee kill stamina could not be scheduled; no retry", exception);
        } finally {
            // Cleared in finally so that an exception cannot leave the session marked busy, which
            // would make the next tick discard it.
            session.busy = false;
        }
    }

    private static void tick(ServerTickEvent.Post event) {
        if (ticking || !event.getServer().isSameThread()) return;
        ticking = true;
        try {
            // Iterates over a copy because invalidate and removeIfIdle remove entries from
            // SESSIONS during the loop.
            for (Session session : new ArrayList<>(SESSIONS.values())) {
                // Sessions that belong to another server instance are skipped, not invalidated.
                if (session.level.getServer() != event.getServer()) continue;
                // A session that is still busy when the tick starts is treated like a stale one
                // and discarded.
                if (!current(session) || session.busy) {
                    invalidate(session);
                    continue;
                }
                process(session);
            }
        } finally {
            ticking = false;
        }
    }

    private static void process(Session session) {
        List<MeleeKillStaminaQueue.Pending> pending = session.queue.take();
        if (pending.isEmpty()) {
            removeIfIdle(session);
            return;
        }
        session.busy = true;
        try {
            long time = session.level.getGameTime();
            int ticks = session.player.tickCount;
            // Game time earlier than the last processed tick invalidates the session instead of
            // paying out old kills.
            if (time < session.lastTick) {
                invalidate(session);
                return;
            }
            session.lastTick = time;
            CombatRecoveryRules.Observation owner = observe(session, time, ticks);
            if (owner == null) {
                invalidate(session);
                return;
            }

            // Summed as a double so that many large int amounts cannot overflow, then clamped to
            // Float.MAX_VALUE before the float cast. Example: ready amounts 3 and 5 plus a
            // not-ready 4 give a restore of 8, and the 4 is re-offered.
            double restore = 0.0D;
            for (MeleeKillStaminaQueue.Pending item : pending) {
                // A single item with a mismatched owner observation or a future kill time discards
                // every pending item, including those already added up.
                if (!CombatRecoveryRules.compatible(item.owner(), owner) || time < item.killedAt()) {
                    invalidate(session);
                    return;
                }
                if (MeleeKillStaminaRules.ready(item.killedAt(), time)) {
                    restore += item.amount();
                } else {
                    // Items that are not ready are offered back to the queue, which keeps the
                    // session alive for a later pass.
                    session.queue.offer(item.killedAt(), item.family(), item.owner(), item.amount());
                }
            }
            // Returning here keeps the re-offered items, and the finally block only unmaps the
            // session if its queue ended up empty.
            if (restore <= 0.0D || !current(session, time, ticks)) return;

            CharacterProgressionApi.VitalsSnapshot vitals = CharacterProgressionApi
                    .vitalsSnapshot(session.level.getServer(), session.ownerId)
                    .orElse(null);
            // Re-observing after the vitals read, and requiring an equal observation and a
            // matching owner revision, ties the vitals, ranks and progression to the same state.
            CombatRecoveryRules.Observation rechecked = observe(session, time, ticks);
            if (vitals == null
                    || !owner.equals(rechecked)
                    || vitals.ownerRevision() != owner.ranks().ownerRevision()
                    || !current(session, time, ticks)) {
                invalidate(session);
                return;
            }

            AttachmentType<SurvivalState> type = ModAttachments.SURVIVAL_STATE.get();
            SurvivalState current = session.player.getExistingDataOrNull(type);
            if (current == null) {
                invalidate(session);
                return;
            }
            SurvivalState next = MeleeKillStaminaRules.restore(
                    current,
                    vitals,
                    (float) Math.min((double) Float.MAX_VALUE, restore));
            // A restore that changes nothing writes nothing and does not sync.
            if (next.equals(current) || !current(session, time, ticks)) return;
            // setData must return the exact instance read above, and the stored value must now be
            // next. Anything else means another write happened in between, so the session is
            // dropped instead of retried.
            SurvivalState previous = session.player.setData(type, next);
            if (previous != current
                    || session.player.getExistingDataOrNull(type) != next
                    || !current(session, time, ticks)) {
                invalidate(session);
                DtcSurvivalMod.LOGGER.warn("Melee kill stamina write unconfirmed; no retry");
                return;
            }
            SurvivalNetworking.syncIfChanged(session.player, next);
        } catch (RuntimeException exception) {
            // Any fault leaves the pending restore uncertain, so it is dropped instead of retried.
            invalidate(session);
            DtcSurvivalMod.LOGGER.warn("Melee kill stamina became uncertain; no retry", exception);
        } finally {
            session.busy = false;
            removeIfIdle(session);
        }
    }

    /**
     * Reads ranks and progression twice with liveness checks in between. Returns null unless both
     * pairs are present and equal, the ranks' owner revision equals the progression revision, and
     * the tick has not moved.
     */
    private static CombatRecoveryRules.Observation observe(Session session, long time, int ticks) {
        if (!current(session, time, ticks)) return null;
        var first = CharacterProgressionApi.skillRanksSnapshot(session.level.getServer(), session.ownerId);
        var progression = CharacterProgressionApi.snapshot(session.ownerId);
        if (!current(session, time, ticks) || first.isEmpty() || progression.isEmpty()) return null;
        var second = CharacterProgressionApi.skillRanksSnapshot(session.level.getServer(), session.ownerId);
        var secondProgression = CharacterProgressionApi.snapshot(session.ownerId);
        if (!current(session, time, ticks)
                || !first.equals(second)
                || !progression.equals(secondProgression)
                || first.orElseThrow().ownerRevision() != progression.orElseThrow().revision()) {
            return null;
        }
        return new CombatRecoveryRules.Observation(first.orElseThrow(), progression.orElseThrow());
    }

    /**
     * Besides the liveness checks, it excludes players with infinite materials and requires the
     * player to still be in the captured level and on the captured connection.
     */
    private static boolean eligible(ServerPlayer player, ServerLevel level, ServerGamePacketListenerImpl connection) {
        return level.getServer().isSameThread()
                && player.level() == level
                && player.connection == connection
                && connection != null
                && connection.player == player
                && !player.hasDisconnected()
                && !player.isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && !player.hasInfiniteMaterials()
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /**
     * The session must still be the one mapped for its player, with a valid queue, an unchanged
     * UUID and no regression in game time.
     */
    private static boolean current(Session session) {
        return SESSIONS.get(session.player) == session
                && session.queue.valid()
                && session.ownerId.equals(session.player.getUUID())
                && session.level.getGameTime() >= session.lastTick
                && eligible(session.player, session.level, session.connection);
    }

    /**
     * Also requires that game time and the player's tick count are unchanged, which ties a whole
     * update to one tick. A negative time never passes.
     */
    private static boolean current(Session session, long time, int ticks) {
        return time >= 0L
                && current(session)
                && session.level.getGameTime() == time
                && session.player.tickCount == ticks;
    }

    private static void invalidate(ServerPlayer player) {
        Session session = SESSIONS.remove(player);
        if (session != null) session.queue.invalidate();
    }

    private static void invalidate(Session session) {
        session.queue.invalidate();
        // The two-argument remove only unmaps this exact session, so a newer session for the same
        // player stays in place.
        SESSIONS.remove(session.player, session);
    }

    private static void removeIfIdle(Session session) {
        // Busy sessions are kept, because their running update still uses the entry.
        if (!session.busy && session.queue.empty()) SESSIONS.remove(session.player, session);
    }

    public static final class Ticket {
        private final Session session;
        private final CharacterSkillRanks.Role family;
        private boolean used;

        private Ticket(Session session, CharacterSkillRanks.Role family) {
            this.session = session;
            this.family = family;
        }
    }

    /**
     * lastTick starts at the game time of creation, so the session fails the regression check if
     * the level's time ever reads earlier than that.
     */
    private static final class Session {
        private final ServerPlayer player;
        private final UUID ownerId;
        private final ServerLevel level;
        private final ServerGamePacketListenerImpl connection;
        private final MeleeKillStaminaQueue queue = new MeleeKillStaminaQueue();
        private long lastTick;
        private boolean busy;

        private Session(ServerPlayer player) {
            this.player = player;
            this.ownerId = player.getUUID();
            this.level = player.level();
            this.connection = player.connection;
            this.lastTick = level.getGameTime();
        }
    }
}
