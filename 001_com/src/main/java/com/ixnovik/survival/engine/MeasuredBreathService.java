/*
 * Replaces the air a server player loses underwater with an amount worked out by a per-player
 * quota from the player's Measured Needs rank. Only ticks where the player's eyes are in water,
 * air remains, and exactly one air is due are handled. Sessions are kept by UUID and dropped, with
 * their quota invalidated, on logout, clone, death, server stop, or any tick that does not
 * qualify. While one breath event is handled, a thread-local frame holds a snapshot of tick, air
 * and event values. The new amount is written only if that snapshot and the session still match
 * after the rank is read and the quota debited.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.combat.CombatRecoveryRules;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.common.NeoForgeMod;
import de.calsator.neofab.neoforge.event.entity.living.LivingBreatheEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.fluids.FluidType;

/**
 * Tracks Measured Needs underwater-breath debits per player.
 */
public final class MeasuredBreathService {
    /**
     * Read and written only from breathe after its server-thread check and from the lifecycle
     * listeners; a session stays mapped only while Session.current() holds, and is otherwise
     * replaced in breathe.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Non-null only inside breathe's try block, so a non-null value means a breath event is
     * already being handled on this thread.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private MeasuredBreathService() {
    }

    public static void install(IEventBus bus) {
        // LOWEST priority lets this listener see the consume amount after other listeners have
        // changed it.
        bus.addListener(EventPriority.LOWEST, MeasuredBreathService::breathe);

        // HIGHEST priority with cancelled events included drops the session before other logout
        // handlers run, even if the event is cancelled; the normal-priority listener below then
        // finds no session left to remove.
        bus.addListener(EventPriority.HIGHEST, true, (PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) forget(player);
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) forget(player);
        });
        // The clone and the original share a UUID, so both entity objects are forgotten.
        bus.addListener((PlayerEvent.Clone clone) -> {
            if (clone.getOriginal() instanceof ServerPlayer original) forget(original);
            if (clone.getEntity() instanceof ServerPlayer player) forget(player);
        });
        bus.addListener((LivingDeathEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) forget(player);
        });
        bus.addListener((ServerStoppedEvent event) -> {
            for (Session session : SESSIONS.values()) session.quota.invalidate();
            SESSIONS.clear();
            Frame frame = ACTIVE.get();
            if (frame != null) frame.session.quota.invalidate();
        });
    }

    /**
     * Besides removing the mapped session, this invalidates the in-flight frame's quota when that
     * frame belongs to this exact player object, so a logout or death raised during debit stops
     * the air change.
     */
    private static void forget(ServerPlayer player) {
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null) session.quota.invalidate();
        Frame frame = ACTIVE.get();
        if (frame != null && frame.session.player == player) frame.session.quota.invalidate();
    }

    private static void breathe(LivingBreatheEvent event) {
        // A nested breath event aborts the outer one and drops the nested entity's session; the
        // nested event itself is left unchanged.
        Frame reentrant = ACTIVE.get();
        if (reentrant != null) {
            reentrant.session.quota.invalidate();
            if (event.getEntity() instanceof ServerPlayer player) forget(player);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.level().getServer().isSameThread()) {
            return;
        }
        // The exact-class check excludes subclasses of the event; every failed condition also
        // discards any earlier session.
        if (event.getClass() != LivingBreatheEvent.class
                || !eligible(player)
                || event.canBreathe()
                || !de.calsator.neofab.Bruecke.augeInFluid(player, NeoForgeMod.WATER_TYPE.value())
                || player.getAirSupply() <= 0) {
            forget(player);
            return;
        }
        // No air is consumed this tick: leave any existing session untouched.
        if (event.getConsumeAirAmount() == 0) {
            return;
        }
        // Any other amount, for example 2 set by another listener, ends the session rather than
        // being scaled.
        if (event.getConsumeAirAmount() != 1) {
            forget(player);
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        // A missing or stale session, such as one from before a dimension change, is replaced by a
        // fresh session with a new quota.
        if (session == null || !session.current()) {
            forget(player);
            session = new Session(player);
            SESSIONS.put(player.getUUID(), session);
        }
        // The frame is captured before ranks are read, so current() can spot any change made
        // during the reads or the debit.
        Frame frame = new Frame(session, event);
        ACTIVE.set(frame);
        try {
            CombatRecoveryRules.Observation observation = observe(frame);
            // With no matching rank and vitals snapshot, rank 0 is passed on.
            int rank = observation == null
                    ? 0
                    : observation.ranks().rank(CharacterSkillRanks.Role.MEASURED_NEEDS);
            // The quota gets the first observation, a way to read it again, and the frame's check,
            // so it can compare reads and confirm the tick is unchanged.
            int consume = session.quota.debit(frame.tick, frame.playerTick, rank,
                    observation, () -> observe(frame), frame::current);
            // If any check fails, the event keeps its consume amount of 1 and only the quota is
            // invalidated.
            if (!session.quota.valid()
                    || !frame.current()
                    || !session.quota.valid()) {
                session.quota.invalidate();
            } else {
                event.setConsumeAirAmount(consume);
            }
        } catch (RuntimeException exception) {
            session.quota.invalidate();
        } finally {
            // The two-argument remove drops the map entry only if it still points at this session,
            // so a newer session stored during the call is not lost.
            ACTIVE.remove();
            if (!session.quota.valid()) SESSIONS.remove(session.owner, session);
        }
    }

    /**
     * Returns an observation only when both the rank and vitals snapshots exist and share a
     * revision, and the frame is current both before and after they are read; otherwise it returns
     * null.
     */
    private static CombatRecoveryRules.Observation observe(Frame frame) {
        if (!frame.current()) {
            return null;
        }
        Session session = frame.session;
        var ranks = CharacterProgressionApi.skillRanksSnapshot(session.level.getServer(), session.owner);
        var vitals = CharacterProgressionApi.snapshot(session.owner);
        return frame.current() && !ranks.isEmpty() && !vitals.isEmpty()
                && ranks.orElseThrow().ownerRevision() == vitals.orElseThrow().revision()
                ? new CombatRecoveryRules.Observation(ranks.orElseThrow(), vitals.orElseThrow())
                : null;
    }

    /**
     * Excludes spectators, players with infinite materials or invulnerability, and dead, removed
     * or disconnected players. It also excludes any player object that is no longer the instance
     * the server's player list holds for that UUID.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.level().getServer().isSameThread()
                && player.isAlive()
                && !player.isRemoved()
                && !player.isSpectator()
                && !player.hasInfiniteMaterials()
                && !player.getAbilities().invulnerable
                && !player.hasDisconnected()
                && player.connection != null
                && player.connection.player == player
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /**
     * Stores the values seen when debiting began; current() fails as soon as any of them moves.
     */
    private static final class Frame {
        final Session session;
        final LivingBreatheEvent event;
        final long tick;
        final int playerTick;
        final int air;
        final int maxAir;
        final int refill;

        Frame(Session session, LivingBreatheEvent event) {
            this.session = session;
            this.event = event;
            tick = session.level.getGameTime();
            playerTick = session.player.tickCount;
            air = session.player.getAirSupply();
            maxAir = session.player.getMaxAirSupply();
            refill = event.getRefillAirAmount();
        }

        /**
         * Once breathe's finally block clears ACTIVE, this always returns false. A frame is tied
         * to a single tick, one air value and an event still consuming exactly one air with an
         * unchanged refill amount.
         */
        boolean current() {
            return ACTIVE.get() == this
                    && session.current()
                    && session.level.getGameTime() == tick
                    && session.player.tickCount == playerTick
                    && session.player.getAirSupply() == air
                    && session.player.getMaxAirSupply() == maxAir
                    && air > 0
                    && de.calsator.neofab.Bruecke.augeInFluid(session.player, NeoForgeMod.WATER_TYPE.value())
                    && event.getEntity() == session.player
                    && !event.canBreathe()
                    && event.getConsumeAirAmount() == 1
                    && event.getRefillAirAmount() == refill;
        }
    }

    /**
     * Binds a quota to one player object, level and connection; a change to any of them makes
     * current() false, and breathe then starts a new session.
     */
    private static final class Session {
        final ServerPlayer player;
        final UUID owner;
        final ServerLevel level;
        final ServerGamePacketListenerImpl connection;
        final MeasuredBreathQuota<CombatRecoveryRules.Observation> quota =
                new MeasuredBreathQuota<>(CombatRecoveryRules::compatible);

        Session(ServerPlayer player) {
            this.player = player;
            owner = player.getUUID();
            level = player.level();
            connection = player.connection;
        }

        boolean current() {
            return quota.valid()
                    && SESSIONS.get(owner) == this
                    && owner.equals(player.getUUID())
                    && player.level() == level
                    && player.connection == connection
                    && eligible(player);
        }
    }
}
