/*
 * Ties illness rolls and illness drain to the exact player state they were prepared from. begin
 * opens a single Exposure per thread for a roll, and tick wraps one drain step. Both capture a
 * Context snapshot covering the ticks, position, rotation bits, abilities and the survival-state
 * attachment object. Any change to that snapshot makes the work stale, and lifecycle listeners
 * invalidate an exposure in flight. A shared ledger lets each player drain at most once per server
 * tick.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.combat.CombatRecoveryRules;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * Binds illness rolls and illness drain to the exact player state and tick they were prepared for.
 */
final class MeasuredDiseaseService {
    /**
     * Holds the open exposure from begin until its close; begin never nests a second one.
     */
    private static final ThreadLocal<Exposure> ACTIVE = new ThreadLocal<>();
    /**
     * Shared by all players; its contents reset whenever the server object or the tick number
     * changes.
     */
    private static final PulseLedger PULSES = new PulseLedger();

    private MeasuredDiseaseService() {}

    static void install(IEventBus bus) {
        bus.addListener(EventPriority.HIGHEST, true, (PlayerEvent.PlayerLoggedOutEvent event) ->
                revoke(event.getEntity()));
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> revoke(event.getEntity()));
        bus.addListener((PlayerEvent.Clone event) -> {
            revoke(event.getOriginal());
            revoke(event.getEntity());
        });
        bus.addListener((LivingDeathEvent event) -> revoke(event.getEntity()));
        bus.addListener((ServerStoppedEvent event) -> {
            Exposure exposure = ACTIVE.get();
            if (exposure != null) exposure.attempt.invalidate();
            PULSES.clear();
        });
    }

    /**
     * Matches by object identity against the in-flight exposure only; no other state is kept per
     * player.
     */
    private static void revoke(Object player) {
        Exposure exposure = ACTIVE.get();
        if (exposure != null && exposure.context.player == player) exposure.attempt.invalidate();
    }

    /**
     * The caller must close a non-null result to clear ACTIVE. A nested call invalidates the outer
     * exposure and returns null, as do a failed actor check and a snapshot that is already stale.
     */
    static @Nullable Exposure begin(ServerPlayer player) {
        Exposure reentrant = ACTIVE.get();
        if (reentrant != null) {
            reentrant.attempt.invalidate();
            return null;
        }
        if (!actor(player)) return null;
        Exposure exposure = new Exposure(new Context(
                player, player.getData(ModAttachments.SURVIVAL_STATE.get())));
        ACTIVE.set(exposure);
        if (!exposure.current()) {
            exposure.close();
            return null;
        }
        return exposure;
    }

    /**
     * Unlike begin, this neither touches ACTIVE nor checks the player until prepare is called.
     */
    static Tick tick(ServerPlayer player, SurvivalState state) {
        return new Tick(new Context(player, state));
    }

    /**
     * Unlike the breath service's check, this keeps creative and invulnerable players; those flags
     * are captured in Context and handled by callers.
     */
    private static boolean actor(ServerPlayer player) {
        return player.level().getServer().isSameThread()
                && player.isAlive()
                && !player.isRemoved()
                && !player.isSpectator()
                && !player.hasDisconnected()
                && player.connection != null
                && player.connection.player == player
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private static final class Context {
        final ServerPlayer player;
        final MinecraftServer server;
        final ServerLevel level;
        final ServerGamePacketListenerImpl connection;
        final SurvivalState state;
        final UUID owner;
        final int tick;
        final int playerTick;
        final long gameTime;
        final boolean creative;
        final boolean invulnerable;
        final Vec3 position;
        final int yaw;
        final int pitch;

        Context(ServerPlayer player, SurvivalState state) {
            this.player = player;
            this.state = state;
            owner = player.getUUID();
            level = player.level();
            server = level.getServer();
            connection = player.connection;
            tick = server.getTickCount();
            playerTick = player.tickCount;
            gameTime = level.getGameTime();
            position = player.position();
            // Rotations are compared as bit patterns, so 0.0 and -0.0 count as different while NaN
            // equals NaN.
            yaw = Float.floatToIntBits(player.getYRot());
            pitch = Float.floatToIntBits(player.getXRot());
            creative = player.getAbilities().instabuild;
            invulnerable = player.getAbilities().invulnerable;
        }

        /**
         * The attachment must be the same object as the given state, so once a new state object is
         * stored, only a check against that new value can succeed.
         */
        boolean current(SurvivalState committed) {
            return actor(player)
                    && player.level() == level
                    && player.connection == connection
                    && player.getUUID().equals(owner)
                    && server.getTickCount() == tick
                    && player.tickCount == playerTick
                    && level.getGameTime() == gameTime
                    && player.position().equals(position)
                    && Float.floatToIntBits(player.getYRot()) == yaw
                    && Float.floatToIntBits(player.getXRot()) == pitch
                    && player.getAbilities().instabuild == creative
                    && player.getAbilities().invulnerable == invulnerable
                    && player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE.get()) == committed;
        }
    }

    static final class Exposure implements AutoCloseable {
        private final Context context;
        private final MeasuredDiseaseAttempt<CombatRecoveryRules.Observation> attempt =
                new MeasuredDiseaseAttempt<>();
        private boolean closed;

        Exposure(Context context) {
            this.context = context;
        }

        SurvivalState initial() {
            return context.state;
        }

        /**
         * Goes through verify, so one failed check latches the attempt and every later roll is
         * HELD.
         */
        boolean current() {
            return attempt.verify(() -> !closed
                    && ACTIVE.get() == this
                    && context.current(context.state));
        }

        /**
         * Checked after the caller has stored its new state, with that value in place of the
         * initial one.
         */
        boolean committed(SurvivalState value) {
            return attempt.verify(() -> !closed
                    && ACTIVE.get() == this
                    && context.current(value));
        }

        /**
         * The chance is used as the base, and the player's random float in [0, 1) is the sample.
         */
        MeasuredDiseaseAttempt.Result roll(float legacyChance) {
            return attempt.roll(legacyChance, this::observe,
                    observation -> observation.ranks().rank(CharacterSkillRanks.Role.MEASURED_NEEDS),
                    () -> !closed
                            && ACTIVE.get() == this
                            && context.current(context.state),
                    () -> context.player.getRandom().nextFloat());
        }

        /**
         * Creative and invulnerable players get no observation, so their roll uses competence 0;
         * the current() calls here can also latch the attempt invalid.
         */
        private CombatRecoveryRules.@Nullable Observation observe() {
            if (context.creative || context.invulnerable || !current()) return null;
            var ranks = CharacterProgressionApi.skillRanksSnapshot(
                    context.server, context.owner);
            var vitals = CharacterProgressionApi.snapshot(context.owner);
            return current()
                    && !ranks.isEmpty()
                    && !vitals.isEmpty()
                    && ranks.orElseThrow().ownerRevision() == vitals.orElseThrow().revision()
                    ? new CombatRecoveryRules.Observation(
                            ranks.orElseThrow(), vitals.orElseThrow())
                    : null;
        }

        /**
         * Safe to call more than once; after close, every check this exposure makes fails.
         */
        @Override
        public void close() {
            closed = true;
            if (ACTIVE.get() == this) ACTIVE.remove();
        }
    }

    static final class PulseLedger {
        private @Nullable Object server;
        private int tick;
        private final Set<UUID> claimed = new HashSet<>();

        /**
         * A new server object or tick clears the set first. For one tick, a second claim by the
         * same UUID returns false, and so does any new claim once 4096 players have claimed.
         */
        boolean claim(@Nullable Object value, int currentTick, UUID player) {
            if (server != value || tick != currentTick) {
                server = value;
                tick = currentTick;
                claimed.clear();
            }
            return claimed.size() < 4096 && claimed.add(player);
        }

        /**
         * The tick is left as it is, but nulling the server makes the next claim with a non-null
         * server start a fresh set.
         */
        void clear() {
            server = null;
            claimed.clear();
        }
    }

    static final class Tick {
        private final Context context;
        private boolean prepared;

        Tick(Context context) {
            this.context = context;
        }

        boolean current() {
            return context.current(context.state);
        }

        /**
         * Runs once only. It returns true without draining for creative, invulnerable or healthy
         * players, and false when the context is stale or the ledger refuses. After draining the
         * editor it reports whether the context is still current.
         */
        boolean prepare(SurvivalStateEditor editor) {
            if (prepared || !current()) return false;
            prepared = true;
            if (context.creative || context.invulnerable
                    || !MeasuredDiseaseRules.ill(editor.statuses)) return true;
            if (!PULSES.claim(context.server, context.tick, context.owner)) return false;
            MeasuredDiseaseRules.drain(editor);
            return current();
        }
    }
}
