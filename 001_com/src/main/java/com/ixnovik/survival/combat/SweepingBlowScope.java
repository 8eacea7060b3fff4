/*
 * Wraps a player's normal melee hit on a zombie in a thread-local Capture, so that confirmed
 * sweeping-blow, heavy-impact and heavy-area-impact events are posted only when the hit really
 * landed under the same conditions it started with. primary() builds the Capture and an optional
 * AreaPublication, installs them in ACTIVE and AREA, and runs the hit. While the hit runs, the
 * damage hooks (dispatch, livingEntry, incoming, nativeDeathCall, confirmedDeath, finished) feed
 * the Capture's MeleePrimaryDispatch binding. They pass the capture on only to nested calls the
 * binding accepts. Both thread-locals are restored to their outer values in finally blocks, so
 * nested primaries never leak state.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.DtcSurvivalMod;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ConfirmedHeavyAreaImpactEvent;
import de.ixvenia.dtccore.api.ConfirmedHeavyImpactEvent;
import de.ixvenia.dtccore.api.ConfirmedSweepingBlowEvent;
import de.ixvenia.dtccore.api.HeavyAreaImpactRules;
import de.ixvenia.dtccore.api.HeavyImpactRules;
import de.ixvenia.dtccore.api.HeavyKillOwnerObservationApi;
import de.ixvenia.dtccore.api.SweepingBlowRules;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Transaction-scoped normal-zombie melee bridge for confirmed sweeping blows and heavy impacts. */
public final class SweepingBlowScope {
    /**
     * Capture of the primary hit running on this thread. dispatch and livingEntry clear it for
     * nested calls the binding rejects, and restore() puts the saved value back afterwards.
     */
    private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();
    /**
     * Area publication for the current primary. It is saved and restored around nested primaries,
     * which always invalidate the enclosing one first.
     */
    private static final ThreadLocal<AreaPublication> AREA = new ThreadLocal<>();
    /**
     * Caches, per entity class, whether hurtServer(ServerLevel, DamageSource, float) is declared
     * by Zombie itself, so subclasses that override it are never captured. Any reflection or
     * security failure counts as false.
     */
    private static final ClassValue<Boolean> NATIVE_ENTRY =
        new ClassValue<>() {
            @Override protected Boolean computeValue(Class<?> type) {
                try { return type.getMethod("hurtServer", ServerLevel.class, DamageSource.class, float.class)
                    .getDeclaringClass() == Zombie.class; }
                catch (SecurityException | ReflectiveOperationException e) { return false; }
            }
        };

    private SweepingBlowScope() {
    }

    public static void registerAreaSource() {
        // Source callback for area events. It hands out the active publication only when player,
        // target and rank snapshot match the capture and issue() grants it. A lookup that arrives
        // while the publication is inside observe() invalidates it and returns null, so a
        // re-entrant read can never obtain the authority.
        ConfirmedHeavyAreaImpactEvent.registerSource((player, target, snapshot) -> {
            AreaPublication active = AREA.get();
            if (active != null && active.reading) {
                active.invalidate();
                return null;
            }
            return active == null || active.capture.player != player || active.capture.target != target
                || !active.capture.context.quote().snapshot().equals(snapshot) || !active.issue()
                ? null : active;
        });
    }

    /**
     * Builds a Capture only for a finite, positive, direct player attack on a zombie whose
     * hurtServer is Zombie's own. The player must be on the server thread, in survival mode and
     * connected. Any failing check returns null and the hit then runs uncaptured.
     */
    private static Capture capture(ServerPlayer player, Entity target, DamageSource source, float amount,
            NormalMeleePaymentScope.Invocation invocation) {
        if (!(target instanceof Zombie original) || !NATIVE_ENTRY.get(target.getClass()) || !Float.isFinite(amount)
            || amount <= 0F || !source.is(DamageTypes.PLAYER_ATTACK) || source.getEntity() != player
            || source.getDirectEntity() != player || !player.level().getServer().isSameThread()
            || player.isCreative() || player.isSpectator() || player.hasDisconnected()) return null;
        // A sprinting hit may qualify for both skills. Otherwise there must be a paid melee
        // execution and a main-hand weapon that HeavyImpactRules supports, so a non-sprint hit can
        // only ever become a heavy impact.
        boolean allowed = player.isSprinting();
        if (!allowed) {
            var payment =
                NormalMeleePaymentScope.execution(player, target, invocation);
            if (payment == null || !HeavyImpactRules.supported(MeleeReferences.forStack(
                player.getMainHandItem()).map(MeleeReference::id).orElse(null))) return null;
        }
        HeavyAttackService.MeleeContext context =
            HeavyAttackService.meleeContext(player, target, invocation);
        if (context == null || context.execution() == null) return null;
        String itemId = context.quote().reference().id();
        CharacterSkillRanks.Snapshot snapshot = context.quote().snapshot();
        // Each skill needs item support and a non-zero duration for the rank in the quoted
        // snapshot, and sweeping also needs the sprint. For example, a sprinting hit whose
        // sweeping rank gives duration 0 keeps only the impact flag, and with no impact either the
        // method returns null.
        boolean sweeping = allowed && SweepingBlowRules.supported(itemId)
            && SweepingBlowRules.duration(snapshot.rank(CharacterSkillRanks.Role.SWEEPING_BLOW)) != 0;
        boolean impact = HeavyImpactRules.supported(itemId)
            && HeavyImpactRules.duration(snapshot.rank(CharacterSkillRanks.Role.HEAVY_IMPACT)) != 0;
        if (!sweeping && !impact) return null;
        Capture result = new Capture(player, original, source, amount, context, sweeping, impact);
        // The new capture is returned only if its freshly recorded state already checks as local
        // and the melee context still matches the one just quoted.
        return result.local() && HeavyAttackService.sameMeleeContext(player, target, context)
            && result.local() ? result : null;
    }

    /**
     * Runs a primary melee hit under a capture; hits that don't qualify run
     * with no active capture.
     */
    public static boolean primary(ServerPlayer player, Entity target, DamageSource source, float amount,
            NormalMeleePaymentScope.Invocation invocation, BooleanSupplier call) {
        // Any enclosing area publication is invalidated before this hit runs, so the outer primary
        // can never publish its area event afterwards.
        AreaPublication outer = AREA.get();
        if (outer != null) outer.invalidate();
        Capture outerCapture = ACTIVE.get();
        Capture capture = null;
        // Errors while qualifying the hit are swallowed and the hit proceeds with no capture, so
        // the melee call itself still runs.
        try { capture = capture(player, target, source, amount, invocation); }
        catch (RuntimeException ignored) { }
        ACTIVE.set(capture);
        // An area publication exists only for impact captures whose heavy-impact rank gives a
        // positive area duration.
        AreaPublication area = capture != null && capture.impact
            && HeavyAreaImpactRules.duration(capture.context.quote().snapshot()
            .rank(CharacterSkillRanks.Role.HEAVY_IMPACT)) > 0 ? new AreaPublication(capture) : null;
        if (area == null) AREA.remove(); else AREA.set(area);
        try {
            // freeze records the ledger and owner observation before damage is applied. If it
            // fails, the publication is invalid and every later issue() returns false.
            if (area != null) area.freeze();
            boolean result = call.getAsBoolean();
            // Publishing waits for the binding to claim control of the finished hit. A lethal area
            // event further needs a confirmed death and claimKill, and is posted here after the
            // ordinary events; a non-lethal one is posted from inside publish.
            if (capture != null && capture.binding.claimControl(result)) {
                if (area != null) {
                    area.confirmed = true;
                    area.lethal = capture.deathConfirmed && capture.binding.claimKill(result);
                }
                publish(capture);
                if (area != null && area.lethal) publishArea(area);
            }
            return result;
        } finally {
            // Closing invalidates the publication, so any authority handed out during publishing
            // reports false once the primary has ended.
            if (area != null) area.close();
            if (outer == null) AREA.remove(); else AREA.set(outer);
            restore(outerCapture);
        }
    }

    /**
     * Runs for each damage dispatch inside a primary. The capture stays visible to the nested call
     * only if the binding accepts this target, source and amount, and finishDispatch is paired
     * with that acceptance.
     */
    static boolean dispatch(Entity target, DamageSource source, float amount, boolean nestedSurrogate,
            BooleanSupplier call) {
        Capture capture = ACTIVE.get();
        boolean active = capture != null && capture.binding != null
            && capture.binding.dispatch(target, source, amount, nestedSurrogate);
        ACTIVE.set(active ? capture : null);
        try { return call.getAsBoolean(); }
        finally {
            if (active) capture.binding.finishDispatch();
            restore(capture);
        }
    }

    /**
     * Applies the same filtering on entry into living-entity damage: a call the binding rejects
     * runs with no capture, so the deeper hooks ignore it.
     */
    public static boolean livingEntry(LivingEntity target, DamageSource source, float amount,
            BooleanSupplier call) {
        Capture capture = ACTIVE.get();
        boolean active = capture != null && capture.binding.enter(target, source, amount);
        ACTIVE.set(active ? capture : null);
        try { return call.getAsBoolean(); }
        finally { restore(capture); }
    }

    /**
     * Binds the damage container to the binding for the length of the call without touching
     * ACTIVE. leaveContainer runs only when bind accepted the container.
     */
    public static boolean incoming(LivingEntity entity, DamageContainer container, BooleanSupplier call) {
        Capture capture = ACTIVE.get();
        boolean active = capture != null && capture.binding.bind(entity, container.getSource(),
            container.getOriginalDamage(), container);
        try { return call.getAsBoolean(); }
        finally { if (active) capture.binding.leaveContainer(); }
    }

    /**
     * Opens a window around the captured target's own death handling. Only the first matching,
     * still-local call opens it. Any death call that arrives while the window is already open
     * invalidates the area publication.
     */
    public static void nativeDeathCall(LivingEntity entity, DamageSource source, Runnable call) {
        Capture capture = ACTIVE.get();
        boolean owned = capture != null && capture.target == entity && capture.source == source
            && !capture.deathCallOpen && !capture.deathConfirmed && capture.localPrimary(true);
        if (capture != null && capture.deathCallOpen) {
            AreaPublication area = AREA.get();
            if (area != null) area.invalidate();
        }
        if (owned) capture.deathCallOpen = true;
        try { call.run(); }
        finally { if (owned) capture.deathCallOpen = false; }
    }

    /**
     * Records a death only inside the open window, for the captured target and source, once the
     * entity is no longer alive. deathConfirmed is set only once, so repeated calls do nothing.
     */
    public static void confirmedDeath(LivingEntity entity, DamageSource source) {
        Capture capture = ACTIVE.get();
        if (capture == null || capture.target != entity || capture.source != source
            || !capture.deathCallOpen || capture.deathConfirmed || entity.isAlive()
            || !capture.localPrimary(true)) return;
        capture.deathConfirmed = true;
        capture.binding.confirmedDeath(entity, source);
    }

    /** Reports the final damage amount to the active capture's binding. */
    public static void finished(LivingEntity entity, DamageContainer container) {
        Capture capture = ACTIVE.get();
        if (capture != null) capture.binding.damageFinished(entity, container.getSource(),
            container, container.getNewDamage());
    }

    /**
     * Rechecks locality and that the player's current rank snapshot still equals the quoted one
     * before posting anything. Any runtime exception is logged and the notification is dropped.
     */
    private static void publish(Capture capture) {
        try {
            if (!capture.localPrimary(capture.deathConfirmed)) return;
            CharacterSkillRanks.Snapshot snapshot = capture.context.quote().snapshot();
            if (!snapshot.equals(CharacterProgressionApi.skillRanksSnapshot(
                capture.level.getServer(), capture.player.getUUID()).orElse(null))
                || !capture.localPrimary(capture.deathConfirmed)) return;
            if (capture.sweeping)
                try (ConfirmedSweepingBlowEvent event = new ConfirmedSweepingBlowEvent(
                    capture.player, capture.target, snapshot)) {
                    NeoForge.EVENT_BUS.post(event);
                }
            if (!capture.impact) return;
            // Listeners of the sweeping event run in between, so the rank snapshot and locality
            // are checked again before the impact event is posted.
            if (capture.sweeping) {
                CharacterSkillRanks.Snapshot latest = CharacterProgressionApi.skillRanksSnapshot(
                    capture.level.getServer(), capture.player.getUUID()).orElse(null);
                if (!capture.localPrimary(capture.deathConfirmed) || !snapshot.equals(latest)
                    || !capture.localPrimary(capture.deathConfirmed)) return;
            }
            try (ConfirmedHeavyImpactEvent event = new ConfirmedHeavyImpactEvent(
                capture.player, capture.target, snapshot)) {
                NeoForge.EVENT_BUS.post(event);
            }
            // A non-lethal area event is posted after the impact event, and only for the
            // publication that belongs to this capture.
            AreaPublication area = AREA.get();
            if (area != null && area.capture == capture && area.confirmed && !area.invalid
                && !area.lethal) publishArea(area);
        }
        catch (RuntimeException e) {
            DtcSurvivalMod.LOGGER.warn("Sweeping-blow/heavy-impact control notification failed; "
                + "no retry", e);
        }
    }

    /**
     * publishing is true only while the event is opened and posted, which is the only window in
     * which issue() and current() can succeed. If open returns null, nothing is posted.
     */
    private static void publishArea(AreaPublication area) {
        Capture capture = area.capture;
        if (AREA.get() != area || !area.confirmed || area.invalid) return;
        area.publishing = true;
        try (ConfirmedHeavyAreaImpactEvent event = ConfirmedHeavyAreaImpactEvent.open(
            capture.player, capture.target, capture.context.quote().snapshot())) {
            if (event != null) NeoForge.EVENT_BUS.post(event);
        }
        catch (RuntimeException e) {
            DtcSurvivalMod.LOGGER.warn("Heavy-area control notification failed; no retry", e);
        }
        finally { area.publishing = false; }
    }

    private static void restore(Capture capture) {
        if (capture == null) ACTIVE.remove(); else ACTIVE.set(capture);
    }

    /**
     * Authority handed to area events. It is tied to the thread that created it and answers true
     * only while confirmed, publishing and not invalidated.
     */
    private static final class AreaPublication implements AutoCloseable,
        ConfirmedHeavyAreaImpactEvent.Authority {
        final Capture capture;
        final Thread thread = Thread.currentThread();
        /**
         * Progression ledger recorded by freeze and compared on every later non-lethal
         * observation.
         */
        CharacterProgressionApi.Snapshot ledger;
        /**
         * Invalidation is one-way: nothing here ever sets invalid back to false.
         */
        volatile boolean invalid;
        boolean frozen, confirmed, publishing, issued, reading, lethal;
        HeavyKillOwnerObservationApi.Observation ownerObservation;

        AreaPublication(Capture capture) { this.capture = capture; }
        void invalidate() { invalid = true; }

        /**
         * Every condition is checked live on each call. The publication must be on the same thread
         * and still be the active publication and capture. The capture must still be local,
         * allowing a dead target once lethal. The player must still be bound to its connection,
         * and the target must still be the entity the level knows by that UUID. The weapon and
         * rank must still qualify for an area impact.
         */
        boolean local() {
            Capture current = capture;
            return !invalid && Thread.currentThread() == thread && AREA.get() == this
                && ACTIVE.get() == current && current.impact && current.context.execution() != null
                && current.localPrimary(lethal)
                && current.player.connection != null && current.player.connection.player == current.player
                && current.level.getEntity(current.target.getUUID()) == current.target
                && HeavyAreaImpactRules.supported(current.context.quote().reference().id())
                && HeavyAreaImpactRules.duration(current.context.quote().snapshot()
                .rank(CharacterSkillRanks.Role.HEAVY_IMPACT)) > 0;
        }

        /**
         * record=true is the freeze pass that stores the ledger. record=false requires an earlier
         * freeze and an unchanged ledger. Re-entry while reading, or any failed check, invalidates
         * for good. Ranks are read both before and after the ledger, so a change between the reads
         * is caught.
         */
        boolean observe(boolean record) {
            if (reading || !local() || !record && !frozen) {
                invalidate();
                return false;
            }
            reading = true;
            try {
                Capture current = capture;
                CharacterSkillRanks.Snapshot snapshot = current.context.quote().snapshot();
                // Once the kill is confirmed, the check switches to the owner observation, because
                // the target is dead and the ordinary melee-context comparison no longer applies.
                if (lethal) return observeLethal();
                if (!HeavyAttackService.sameMeleeContext(current.player, current.target, current.context)
                    || !local()) return fail();
                var ranks = CharacterProgressionApi.skillRanksSnapshot(current.level.getServer(),
                    current.player.getUUID());
                if (ranks.isEmpty() || !snapshot.equals(ranks.get()) || !local()) return fail();
                var book = CharacterProgressionApi.snapshot(current.player.getUUID());
                if (book.isEmpty() || book.get().revision() != snapshot.ownerRevision()
                    || !local() || !record && !ledger.equals(book.get())) return fail();
                var laterRanks = CharacterProgressionApi.skillRanksSnapshot(current.level.getServer(),
                    current.player.getUUID());
                if (laterRanks.isEmpty() || !snapshot.equals(laterRanks.get()) || !local()
                    || !HeavyAttackService.sameMeleeContext(current.player, current.target, current.context)
                    || !local()) return fail();
                if (record) {
                    ledger = book.get();
                    frozen = true;
                }
                return true;
            } catch (LinkageError | RuntimeException ignored) { return fail(); }
            finally { reading = false; }
        }

        private boolean fail() {
            invalidate();
            return false;
        }

        /**
         * If the observation API returns null, the freeze stands without an owner view, and
         * observeLethal will later fail. A view whose ranks or ledger differ from what observe
         * just recorded invalidates the publication.
         */
        void freeze() {
            if (!observe(true)) return;
            Capture current = capture;
            ownerObservation = HeavyKillOwnerObservationApi.observe(current.player, current.target,
                current.source, current.context.quote().snapshot());
            if (ownerObservation == null) return;
            var view = ownerObservation.current();
            if (view == null || !view.ranks().equals(current.context.quote().snapshot())
                || !view.ledger().equals(ledger)) fail();
        }

        /**
         * Requires the confirmed death, then compares the owner view with freshly read ranks and
         * ledger. It reads the view again twice and fails if it changed between the comparisons.
         */
        private boolean observeLethal() {
            Capture current = capture;
            if (ownerObservation == null || !current.deathConfirmed || current.target.isAlive()
                || !local()) return fail();
            var view = ownerObservation.current();
            if (view == null || !local() || !HeavyAttackService.sameAreaMeleeContext(
                current.player, current.target, current.context, view) || !local()) return fail();
            var ranks = CharacterProgressionApi.skillRanksSnapshot(current.level.getServer(),
                current.player.getUUID()).orElse(null);
            var book = CharacterProgressionApi.snapshot(current.player.getUUID()).orElse(null);
            if (!view.ranks().equals(ranks) || !view.ledger().equals(book) || !local()
                || !view.equals(ownerObservation.current())
                || !HeavyAttackService.sameAreaMeleeContext(
                current.player, current.target, current.context, view)
                || !view.equals(ownerObservation.current()) || !local()) return fail();
            return true;
        }

        /**
         * Grants the authority at most once, only during publishArea and after freeze and
         * confirmation. A call made during reading invalidates the publication instead.
         */
        boolean issue() {
            if (reading) {
                invalidate();
                return false;
            }
            if (!confirmed || !publishing || !frozen || issued) return false;
            if (!local()) return false;
            issued = true;
            return current();
        }

        /**
         * A dead primary target is allowed only on the lethal path, after the death was confirmed
         * inside the death window and while the publication is still local.
         */
        public boolean permitsDeadPrimary() {
            return confirmed && lethal && capture.deathConfirmed
                && !capture.target.isAlive() && local();
        }

        /**
         * Each query re-runs the full observation, lethal or not, so a holder gets false, and the
         * publication is invalidated, as soon as anything drifts.
         */
        public boolean current() {
            if (!confirmed || !publishing || !issued || !local()) return fail();
            return observe(false);
        }

        /** Invalidates and releases the owner observation on the owning thread. */
        @Override public void close() {
            // A close from another thread does nothing, because the thread-locals the publication
            // relies on belong to its owner thread.
            if (Thread.currentThread() != thread) return;
            invalidate();
            if (ownerObservation != null) ownerObservation.close();
        }
    }

    /**
     * Snapshot of the hit's starting state. localPrimary compares the live world against it.
     */
    private static final class Capture {
        final ServerPlayer player;
        final Zombie target;
        final ServerLevel level;
        final Object connection;
        final ItemStack hand;
        final ItemStack copy;
        final int slot;
        final long tick;
        final Vec3 playerPosition;
        final Vec3 targetPosition;
        final HeavyAttackService.MeleeContext context;
        final MeleePrimaryDispatch binding;
        final boolean sweeping;
        final boolean impact;
        final DamageSource source;
        boolean deathCallOpen;
        boolean deathConfirmed;

        Capture(ServerPlayer player, Zombie target, DamageSource source, float amount,
                HeavyAttackService.MeleeContext context, boolean sweeping, boolean impact) {
            this.player = player;
            this.target = target;
            this.context = context;
            this.sweeping = sweeping;
            this.impact = impact;
            this.source = source;
            this.level = player.level();
            this.connection = player.connection;
            this.tick = level.getGameTime();
            this.playerPosition = player.position();
            this.targetPosition = target.position();
            // hand keeps the stack instance and copy keeps its contents, so localPrimary detects
            // both a swapped stack and a modified one.
            this.hand = player.getMainHandItem();
            this.copy = hand.copy();
            this.slot = player.getInventory().getSelectedSlot();
            // The binding keeps the original target, source and amount, which the later dispatch,
            // entry and container hooks are matched against.
            this.binding = new MeleePrimaryDispatch(target, source, amount);
        }

        boolean local() {
            return localPrimary(false);
        }

        /**
         * dead=true lets a dead but not yet removed target pass, for death callbacks and lethal
         * area checks. Positions must be exactly equal and the game tick unchanged, so any
         * movement of either entity, or crossing into the next tick, makes the capture non-local.
         * The main hand must also hold that same stack, with a count of exactly 1.
         */
        boolean localPrimary(boolean dead) {
            MinecraftServer server = level.getServer();
            return server.isSameThread() && player.level() == level && target.level() == level
                && player.position().equals(playerPosition) && target.position().equals(targetPosition)
                && level.getGameTime() == tick && player.connection == connection
                && !player.hasDisconnected()
                && server.getPlayerList().getPlayer(player.getUUID()) == player
                && player.isAlive() && !player.isRemoved() && !player.isCreative()
                && !player.isSpectator() && (!sweeping || player.isSprinting())
                && !player.isPassenger() && (target.isAlive() || dead) && !target.isRemoved()
                && !player.isAlliedTo(target) && !target.isAlliedTo(player)
                && !target.entityTags().contains("b7_settlements.trader")
                && player.getMainHandItem() == hand
                && player.getInventory().getSelectedSlot() == slot
                && hand.getCount() == 1 && ItemStack.matches(copy, hand);
        }
    }
}
