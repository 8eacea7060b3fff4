/*
 * Keeps per-player generation tokens, applies confirmed contact outcomes, and builds per-tick
 * readings of the injury state; everything runs on the server thread because actor requires it.
 * The generation tokens are revoked on death, logout, clone and respawn, which makes every Frame
 * or Context created before the event stale. contact, called by BodyInjuryProducer, rolls
 * BodyInjuryRules.contact at most once per player per server tick and writes a new SurvivalState
 * only if nothing changed meanwhile. tick returns a Tick whose prepare applies
 * BodyInjuryRules.tick to an editor once, with power reserve confirmed through double reads of the
 * skill API.
 */
package com.ixnovik.survival.injury;

import com.ixnovik.survival.combat.CombatRecoveryRules;
import com.ixnovik.survival.combat.MeleeSkillRules;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BodyInjuryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BodyInjuryService.class);
    /**
     * Keyed by player object identity, not UUID. A fresh Object token is compared by reference, so
     * a revoked and later recreated token never equals an old one.
     */
    private static final Map<ServerPlayer, Object> GENERATIONS = new IdentityHashMap<>();
    private static final Pulse CONTACTS = new Pulse();
    private static final Pulse TICKS = new Pulse();
    /**
     * The Tick whose prepare is running on this thread, so that revoke and server stop can spoil
     * it partway through.
     */
    private static final ThreadLocal<Tick> READING = new ThreadLocal<>();

    private BodyInjuryService() {
    }

    public static void install(IEventBus gameBus) {
        // Registered at HIGHEST priority and also for cancelled events, so the token is revoked on
        // death even if another listener cancels the death.
        gameBus.addListener(EventPriority.HIGHEST, true,
                (LivingDeathEvent event) -> revoke(event.getEntity()));
        gameBus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> revoke(event.getEntity()));
        gameBus.addListener((PlayerEvent.Clone event) -> {
            // A clone revokes both the old and the new player object.
            revoke(event.getOriginal());
            revoke(event.getEntity());
        });
        gameBus.addListener((PlayerEvent.PlayerRespawnEvent event) -> revoke(event.getEntity()));
        gameBus.addListener((ServerStoppedEvent event) -> {
            GENERATIONS.clear();
            CONTACTS.clear();
            TICKS.clear();
            Tick reading = READING.get();
            if (reading != null) {
                reading.invalid = true;
            }
        });
    }

    private static void revoke(Object subject) {
        GENERATIONS.remove(subject);
        Tick reading = READING.get();
        // Only a reading for the same player object is spoiled.
        if (reading != null && reading.context != null && reading.context.player == subject) {
            reading.invalid = true;
        }
    }

    static @Nullable Object generation(ServerPlayer player) {
        if (!actor(player)) {
            return null;
        }
        Object existing = GENERATIONS.get(player);
        if (existing != null) {
            return existing;
        }
        // No new tokens beyond 4096 entries; a null token then fails every sameGeneration check.
        if (GENERATIONS.size() >= 4096) {
            return null;
        }
        Object generation = new Object();
        GENERATIONS.put(player, generation);
        return generation;
    }

    static boolean sameGeneration(ServerPlayer player, Object generation) {
        return generation != null && GENERATIONS.get(player) == generation;
    }

    static boolean actor(ServerPlayer player) {
        try {
            ServerLevel level = player.level();
            MinecraftServer server = level.getServer();
            // True only on the server thread for a live, non-spectator, non-creative,
            // non-invulnerable player whose connection points back to it and whom the player list
            // maps to this very object.
            return server.isSameThread() && player.isAlive() && !player.isRemoved()
                    && !player.isSpectator() && !player.getAbilities().instabuild
                    && !player.getAbilities().invulnerable && !player.hasDisconnected()
                    && player.connection != null && player.connection.player == player
                    && server.getPlayerList().getPlayer(player.getUUID()) == player;
        } catch (LinkageError | RuntimeException failure) {
            return false;
        }
    }

    public static boolean afflicted(ServerPlayer player, SurvivalState state) {
        return state.injury().injured() && actor(player);
    }

    static void contact(ServerPlayer player, BooleanSupplier broadContactStillCurrent) {
        try {
            if (!actor(player) || !broadContactStillCurrent.getAsBoolean()) {
                return;
            }
            // The persisted state object is kept; Context.current later compares by identity, so
            // any other write to the attachment aborts the contact.
            SurvivalState persisted = player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE.get());
            if (persisted == null || !persisted.injury().valid()) {
                return;
            }
            Context contact = new Context(player, persisted);
            // CONTACTS admits one contact per player UUID per server tick; a second hit within the
            // same tick is ignored.
            if (!contact.current() || !CONTACTS.claim(contact.level.getServer(), contact.tick,
                    player.getUUID())) {
                return;
            }
            // No random value is drawn when risk is zero, and the rules then skip the range check
            // on the draw.
            double random = BodyInjuryRules.risk(persisted.injury()) == 0D
                    ? 0D : player.getRandom().nextDouble();
            // The checks are repeated after the draw, so a change that happened during nextDouble
            // aborts before anything is written.
            if (!broadContactStillCurrent.getAsBoolean() || !contact.current()
                    || !broadContactStillCurrent.getAsBoolean() || !contact.current()) {
                return;
            }
            SurvivalState replacement = persisted.withInjury(BodyInjuryRules.contact(
                    persisted.injury(), random));
            player.setData(ModAttachments.SURVIVAL_STATE.get(), replacement);
        } catch (LinkageError | RuntimeException failure) {
            // The hit itself has already happened; the outcome is dropped and not retried.
            LOGGER.warn("Confirmed abrasion outcome unavailable; no retry or damage replay", failure);
        }
    }

    /**
     * Creating a new Tick spoils any reading still in progress on this thread. The context is null
     * when the injury is inactive or the player does not qualify, and such a Tick prepares as a
     * successful no-op.
     */
    public static Tick tick(ServerPlayer player, SurvivalState state) {
        Tick previous = READING.get();
        if (previous != null) {
            previous.invalid = true;
        }
        try {
            return new Tick(state.injury().active() && actor(player)
                    ? new Context(player, state) : null);
        } catch (LinkageError | RuntimeException failure) {
            Tick invalid = new Tick(null);
            invalid.invalid = true;
            return invalid;
        }
    }

    private static final class Context {
        final ServerPlayer player;
        final ServerLevel level;
        final Object connection;
        final Object generation;
        final SurvivalState state;
        final int tick;
        final int playerTick;
        final long time;

        Context(ServerPlayer player, SurvivalState state) {
            this.player = player;
            this.state = state;
            this.level = player.level();
            this.connection = player.connection;
            this.generation = BodyInjuryService.generation(player);
            this.tick = level.getServer().getTickCount();
            this.playerTick = player.tickCount;
            this.time = level.getGameTime();
        }

        /**
         * Stale as soon as a tick counter moves, the token changes or the attachment no longer
         * holds this exact state object.
         */
        boolean current() {
            return BodyInjuryService.actor(player) && player.level() == level
                    && player.connection == connection
                    && BodyInjuryService.sameGeneration(player, generation)
                    && level.getServer().getTickCount() == tick && player.tickCount == playerTick
                    && level.getGameTime() == time
                    && player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE.get()) == state;
        }
    }

    static final class Pulse {
        private Object server;
        private int tick;
        private final Set<UUID> used = new HashSet<>();

        /**
         * Resets whenever the server or tick changes. The set holds at most 4096 ids, and a
         * repeated id fails because add returns false. For example, two claims for one UUID in the
         * same tick give true then false.
         */
        boolean claim(Object currentServer, int currentTick, UUID playerId) {
            if (server != currentServer || tick != currentTick) {
                server = currentServer;
                tick = currentTick;
                used.clear();
            }
            return used.size() < 4096 && used.add(playerId);
        }

        /**
         * With server set to null, the next claim with a real server starts a fresh tick.
         */
        void clear() {
            server = null;
            used.clear();
        }
    }

    public static final class Tick {
        private final @Nullable Context context;
        private boolean invalid;
        private boolean prepared;

        private Tick(@Nullable Context context) {
            this.context = context;
        }

        /**
         * invalid is sticky: once the context is seen stale or a check throws, this Tick stays
         * invalid.
         */
        public boolean current() {
            try {
                if (context != null && !context.current()) {
                    invalid = true;
                }
            } catch (LinkageError | RuntimeException failure) {
                invalid = true;
            }
            return !invalid;
        }

        /**
         * Runs at most once per Tick. The editor must still hold the exact injury object from the
         * context, and TICKS must admit the player for this tick; a nested prepare spoils both
         * readings. The new injury is written only after power reserve is resolved and the context
         * is still current, and the result reports whether it stayed current afterwards.
         */
        public boolean prepare(SurvivalStateEditor editor) {
            if (prepared || !current()) {
                return false;
            }
            prepared = true;
            if (context == null) {
                return true;
            }
            if (editor.injury != context.state.injury()) {
                return false;
            }
            Pulse pulse = TICKS;
            if (!pulse.claim(context.level.getServer(), context.tick, context.player.getUUID())) {
                return false;
            }
            Tick outer = READING.get();
            if (outer != null) {
                outer.invalid = true;
                invalid = true;
                return false;
            }
            READING.set(this);
            try {
                // Power reserve is checked only when the player is injured, not when only a
                // critical window is open.
                boolean powerReserve = context.state.injury().injured() && equippedPaid();
                if (!current()) {
                    return false;
                }
                editor.injury = BodyInjuryRules.tick(context.state.injury(), powerReserve);
                return current();
            } finally {
                READING.remove();
            }
        }

        /**
         * The main-hand stack must be a melee reference whose role is TOOL_DRIVE. Then a confirmed
         * double read must show a POWER_RESERVE rank of at least 1, while the stack object,
         * selected slot, item and a count above zero stay unchanged.
         */
        private boolean equippedPaid() {
            try {
                ServerPlayer player = context.player;
                ItemStack stack = player.getMainHandItem();
                Item item = stack.getItem();
                int count = stack.getCount();
                int slot = player.getInventory().getSelectedSlot();
                MeleeReference reference = MeleeReferences.forStack(stack).orElse(null);
                if (reference == null || MeleeSkillRules.role(reference).orElse(null)
                        != CharacterSkillRanks.Role.TOOL_DRIVE) {
                    return false;
                }
                // The held tool must stay unchanged across both skill reads.
                return BodyInjuryRead.confirmed(this::observe, observation -> observation.ranks()
                                .rank(CharacterSkillRanks.Role.POWER_RESERVE) >= 1, () -> current() && player
                                .getMainHandItem() == stack && player.getInventory().getSelectedSlot() == slot
                                && stack.getItem() == item && stack.getCount() == count && count > 0 && current());
            } catch (LinkageError | RuntimeException failure) {
                return false;
            }
        }

        /**
         * Reads the skill ranks, then the progression, then the skill ranks again. It returns null
         * unless both skill reads are equal and their owner revision matches the progression
         * revision, and a null makes confirmed fail.
         */
        private CombatRecoveryRules.@Nullable Observation observe() {
            if (!current()) {
                return null;
            }
            Optional<CharacterSkillRanks.Snapshot> firstSkills = CharacterProgressionApi
                    .skillRanksSnapshot(context.level.getServer(), context.player.getUUID());
            if (!current() || firstSkills.isEmpty()) {
                return null;
            }
            Optional<CharacterProgressionApi.Snapshot> progression = CharacterProgressionApi
                    .snapshot(context.player.getUUID());
            if (!current() || progression.isEmpty()) {
                return null;
            }
            Optional<CharacterSkillRanks.Snapshot> secondSkills = CharacterProgressionApi
                    .skillRanksSnapshot(context.level.getServer(), context.player.getUUID());
            if (!current() || !firstSkills.equals(secondSkills) || secondSkills.orElseThrow()
                    .ownerRevision() != progression.orElseThrow().revision()) {
                return null;
            }
            return new CombatRecoveryRules.Observation(secondSkills.orElseThrow(),
                    progression.orElseThrow());
        }
    }
}
