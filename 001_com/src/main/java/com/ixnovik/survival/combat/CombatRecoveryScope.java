/*
 * Attaches follow-up melee effects to a server player's hit: blade and spear bleeding, long-reach
 * control, the power-reserve buff, kill stamina and combat-recovery healing. Each effect runs only
 * while a snapshot taken before the attack still matches the world. `capture` pins down the
 * player, target, level, connection, both tick counters and the held stack. `bindWeapon` then
 * checks that the same stack instance is the weapon actually used. `primary` places the Capture in
 * the thread-local ACTIVE slot while the real attack call runs, so the static damage hooks below
 * can report that damage path to its MeleePrimaryDispatch binding. Every hook restores the earlier
 * ACTIVE value in a finally block, so nested calls unwind cleanly.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.engine.MeleeKillStaminaService;
import com.ixnovik.survival.engine.SteadyHealingService;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CombatRecoveryScope {
    private static final Logger LOGGER = LoggerFactory.getLogger(CombatRecoveryScope.class);
    /**
     * Per-thread because the damage hooks are static callbacks with no parameter for the capture.
     * Only `primary` puts a fresh capture here, and only after setting its binding, so any
     * non-null value always has a non-null binding.
     */
    private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();

    private CombatRecoveryScope() {}

    /**
     * Returns null when the entity is not living, is dead or removed, is the player, or is in
     * another level. It also returns null when the player fails `eligible` or is in an auto spin
     * attack. A null result makes every later hook do nothing for this attack.
     */
    public static Capture capture(ServerPlayer player, Entity entity) {
        if (!(entity instanceof LivingEntity target) || !target.isAlive()
                || target.isRemoved() || target == player || target.level() != player.level()
                || !eligible(player, player.level()) || player.isAutoSpinAttack()) {
            return null;
        }
        Capture capture = new Capture(player, target);
        try {
            // The reference comes from the exact main-hand stack instance held in the capture. A
            // stack with no melee reference gets no capture.
            MeleeReference reference = MeleeReferences.forStack(capture.hand).orElse(null);
            if (reference == null || !current(capture)) {
                return null;
            }
            // The stamina ticket is always taken. The power ticket is only taken when the weapon's
            // role qualifies for the kill buff.
            capture.staminaTicket = MeleeKillStaminaService.capture(player, MeleeSkillRules.role(reference).orElse(null));
            if (PowerReserveKillRules.melee(MeleeSkillRules.role(reference).orElse(null))) {
                capture.powerTicket = PowerReserveKillBuff.capture(player);
            }
            capture.observation = observe(capture);
            capture.cutting = CuttingBleedRules.family(reference) && CuttingBleedRules.rank(capture.observation) > 0;
            capture.spearBleed = CuttingBleedRules.spearEligible(
                    reference, capture.observation, capture.heavy != null);
            capture.spearControl = LongReachControlRules.eligible(
                    reference, capture.heavy != null, capture.observation);
            // `&&` binds tighter than `||`. The capture is dropped if it is no longer current, if
            // it has no observation, or if no effect could possibly fire. The possible effects are
            // cutting, spear bleed, spear control, a kill need, an eligible power-reserve rank
            // with a ticket, or a stamina bonus. Dropping it early lets later hooks skip all work.
            return !current(capture) || capture.observation == null
                    || !capture.cutting && !capture.spearBleed && !capture.spearControl
                    && !CombatRecoveryRules.needsKill(capture.observation)
                    && (capture.powerTicket == null
                    || !PowerReserveKillRules.eligible(capture.observation.ranks()
                    .rank(CharacterSkillRanks.Role.POWER_RESERVE)))
                    && !MeleeKillStaminaService.hasBonus(
                    capture.staminaTicket, capture.observation.ranks())
                    ? null
                    : capture;
        } catch (RuntimeException exception) {
            // Any runtime failure while building the capture yields null, so the hit proceeds with
            // no extra effects.
            LOGGER.warn("Melee recovery view unavailable; attack keeps its existing rules", exception);
            return null;
        }
    }

    /**
     * Latched by `weaponObserved`: only the first call decides `weaponBound`, and later calls
     * cannot rebind, even with another stack. Binding needs reference identity with the captured
     * hand, not just an equal item.
     */
    public static void bindWeapon(
            Capture capture,
            ItemStack weapon,
            NormalMeleePaymentScope.Invocation invocation) {
        if (capture == null || capture.weaponObserved) {
            return;
        }
        capture.weaponObserved = true;
        capture.weaponBound = weapon == capture.hand && current(capture);
        if (!capture.weaponBound || !capture.spearControl) {
            return;
        }
        try {
            HeavyAttackService.MeleeContext context = HeavyAttackService.meleeContext(
                    capture.player, capture.target, invocation);
            // The control context is kept only if its heavy execution is non-null and is the same
            // object recorded when the Capture was built. Its quote must also belong to the
            // long-reach family.
            if (context != null && context.execution() == capture.heavy && context.execution() != null
                    && LongReachControlRules.family(context.quote().reference()) && current(capture)) {
                capture.spearControlContext = context;
            }
        } catch (LinkageError | RuntimeException ignored) {
            // Melee control evidence requires the previously bound Heavy quote.
        }
    }

    /**
     * Reads ranks, then the ledger, then ranks again. It accepts the result only if both rank
     * reads are equal and the ranks' owner revision equals the ledger revision. A progression
     * change between the reads therefore yields null instead of a mixed snapshot. `current` is
     * rechecked after each external call.
     */
    private static CombatRecoveryRules.Observation observe(Capture capture) {
        if (!current(capture)) {
            return null;
        }
        Optional<CharacterSkillRanks.Snapshot> before = CharacterProgressionApi.skillRanksSnapshot(
                capture.level.getServer(), capture.player.getUUID());
        if (!current(capture) || before.isEmpty()) {
            return null;
        }
        Optional<CharacterProgressionApi.Snapshot> ledger = CharacterProgressionApi.snapshot(capture.player.getUUID());
        if (!current(capture) || ledger.isEmpty()) {
            return null;
        }
        Optional<CharacterSkillRanks.Snapshot> after = CharacterProgressionApi.skillRanksSnapshot(
                capture.level.getServer(), capture.player.getUUID());
        return !current(capture) || after.isEmpty() || !before.equals(after)
                || after.orElseThrow().ownerRevision() != ledger.orElseThrow().revision()
                ? null
                : new CombatRecoveryRules.Observation(after.orElseThrow(), ledger.orElseThrow());
    }

    private static boolean eligible(ServerPlayer player, ServerLevel level) {
        MinecraftServer server = level.getServer();
        // Requires the server thread, the same level, a live, non-spectator player without
        // infinite materials, and a live connection that points back at this player. The identity
        // check against the player list rejects a stale player object that no longer represents
        // the online player.
        return server.isSameThread() && player.level() == level && !player.isRemoved() && player.isAlive()
                && !player.isSpectator() && !player.hasInfiniteMaterials() && !player.hasDisconnected()
                && player.connection != null && player.connection.player == player
                && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private static boolean current(Capture capture) {
        // Valid only within the game tick and player tick when the capture was taken. It also
        // needs the same connection object, the same main-hand instance in the same selected slot,
        // and unchanged stack contents. Any change to count or components of the held stack breaks
        // `ItemStack.matches` against the copy.
        return eligible(capture.player, capture.level) && capture.target.level() == capture.level
                && capture.player.connection == capture.connection
                && capture.level.getGameTime() == capture.tick
                && capture.player.tickCount == capture.playerTick && !capture.player.isAutoSpinAttack()
                && capture.player.getMainHandItem() == capture.hand
                && capture.player.getInventory().getSelectedSlot() == capture.slot
                && ItemStack.matches(capture.copy, capture.hand);
    }

    public static boolean primary(
            Capture capture, Entity target, DamageSource source, float amount, BooleanSupplier call) {
        Capture previous = ACTIVE.get();
        // A capture authorizes at most one primary call, because `used` is set here. The source
        // must be a player attack whose direct and causing entity are both the player, with a
        // finite positive amount.
        boolean authorized = capture != null && !capture.used && capture.weaponBound
                && capture.target == target && target.isAlive() && !target.isRemoved()
                && current(capture) && source.is(DamageTypes.PLAYER_ATTACK) && source.getEntity() == capture.player
                && source.getDirectEntity() == capture.player && Float.isFinite(amount) && amount > 0.0F;
        if (authorized) {
            capture.used = true;
            capture.source = source;
            capture.binding = new MeleePrimaryDispatch(target, source, amount);
        }
        set(authorized ? capture : null);
        try {
            boolean succeeded = call.getAsBoolean();
            // Hit effects need the binding to claim control for this call's result.
            // `cuttingContact` remembers the blade hit so one later katana `itemInteraction` can
            // apply its bleed.
            if (authorized && (capture.cutting || capture.spearBleed || capture.spearControl)
                    && capture.target.isAlive() && capture.binding.claimControl(succeeded)) {
                capture.cuttingContact = capture.cutting;
                // Spear bleed takes precedence over blade cutting. Its guard demands that no heavy
                // execution existed at capture time and that none exists now.
                if (capture.spearBleed) {
                    CuttingBleedService.afterSpearHit(
                            capture.player, capture.target, capture.observation,
                            () -> observe(capture),
                            () -> current(capture) && capture.heavy == null
                                    && HeavyAttackService.meleeExecutionIdentity(capture.player) == null);
                } else if (capture.cutting && !CuttingKatanaDispatch.isKatana(capture.hand)) {
                    CuttingBleedService.afterHit(
                            capture.player, capture.target, capture.observation,
                            () -> observe(capture),
                            () -> current(capture)
                                    && HeavyAttackService.meleeExecutionIdentity(capture.player) == capture.heavy,
                            capture.heavy != null);
                }
                if (capture.spearControl) {
                    LongReachControlService.afterHit(
                            capture.player, capture.target, capture.observation,
                            capture.spearControlContext, () -> observe(capture),
                            () -> current(capture) && capture.heavy != null
                                    && HeavyAttackService.meleeExecutionIdentity(capture.player) == capture.heavy);
                }
            }
            // Kill effects need the target dead or dying plus the binding's kill claim. They then
            // run in a fixed order: power buff, stamina, healing and hardy-reserve bleeding. The
            // power buff's guard also checks that the level still resolves the target's UUID to
            // this same entity.
            if (authorized && capture.target.isDeadOrDying() && capture.binding.claimKill(succeeded)) {
                PowerReserveKillBuff.confirmed(
                        capture.powerTicket, capture.observation,
                        () -> current(capture) && capture.target.isDeadOrDying()
                                && !capture.target.isRemoved()
                                && capture.level.getEntity(capture.target.getUUID()) == capture.target
                                && HeavyAttackService.meleeExecutionIdentity(capture.player) == capture.heavy);
                if (current(capture)) {
                    MeleeKillStaminaService.confirmed(capture.staminaTicket, capture.observation);
                }
                heal(capture);
                HardyReserveBleeding.afterKill(
                        capture.player, capture.observation, () -> observe(capture),
                        () -> current(capture));
            }
            return succeeded;
        } finally {
            set(previous);
        }
    }

    public static void itemInteraction(
            Capture capture, Entity target, ItemStack weapon, Runnable interaction) {
        // `cuttingContact` is consumed on every call, even an unauthorized one, so a single blade
        // hit can feed at most one katana interaction. When not authorized, null actor, target and
        // weapon are passed through.
        boolean authorized = capture != null && capture.cuttingContact && capture.cutting
                && capture.target == target && capture.hand == weapon && CuttingKatanaDispatch.isKatana(weapon)
                && current(capture) && capture.target.isAlive() && !capture.target.isRemoved();
        if (capture != null) {
            capture.cuttingContact = false;
        }
        CuttingKatanaDispatch.interaction(
                authorized ? capture.player : null,
                authorized ? capture.target : null,
                authorized ? weapon : null,
                () -> authorized && current(capture)
                        && HeavyAttackService.meleeExecutionIdentity(capture.player) == capture.heavy,
                () -> CuttingBleedService.afterHit(
                        capture.player, capture.target, capture.observation, () -> observe(capture),
                        () -> current(capture) && CuttingKatanaDispatch.current()
                                && HeavyAttackService.meleeExecutionIdentity(capture.player) == capture.heavy,
                        capture.heavy != null),
                interaction);
    }

    private static void heal(Capture capture) {
        // A combat-recovery rank of zero or less in the captured observation means no healing at
        // all.
        if (capture.observation.ranks().rank(CharacterSkillRanks.Role.COMBAT_RECOVERY) <= 0) {
            return;
        }
        try {
            if (!current(capture)
                    || !capture.player.hasData(ModAttachments.SURVIVAL_STATE.get())) {
                return;
            }
            SurvivalState state = capture.player.getData(ModAttachments.SURVIVAL_STATE.get());
            CombatRecoveryRules.Observation now = observe(capture);
            // A fresh observation must be compatible with the captured one. The survival
            // attachment must also be the same object that was read above, so a replaced state
            // aborts the heal. Healing uses the rank from the fresh observation, not the captured
            // one.
            if (!current(capture) || !CombatRecoveryRules.compatible(capture.observation, now)
                    || capture.player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE.get()) != state
                    || !SteadyHealingService.recoveryAllowed(capture.player)) {
                return;
            }
            float requested = CombatRecoveryRules.requestedHealth(
                    now.ranks().rank(CharacterSkillRanks.Role.COMBAT_RECOVERY),
                    capture.player.getHealth(), capture.player.getMaxHealth());
            if (requested > 0.0F && current(capture)
                    && capture.player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE.get()) == state) {
                capture.player.heal(requested);
            }
        } catch (RuntimeException exception) {
            // A failure is only logged. Nothing retries the heal for this kill.
            LOGGER.warn("Melee recovery outcome unavailable or uncertain; no retry", exception);
        }
    }

    static boolean dispatch(
            Entity target, DamageSource source, float amount, boolean raw, BooleanSupplier call) {
        // Passes the capture through only when the binding accepts this dispatch. Otherwise ACTIVE
        // is cleared for the inner call, so damage from an unrelated dispatch is not credited to
        // the attack. `finishDispatch` pairs with every accepted dispatch, and the entry value is
        // restored afterwards.
        Capture capture = ACTIVE.get();
        boolean claimed = capture != null && capture.binding != null && capture.binding.dispatch(
                target, source, amount, raw);
        set(claimed ? capture : null);
        try {
            return call.getAsBoolean();
        } finally {
            if (claimed) {
                capture.binding.finishDispatch();
            }
            set(capture);
        }
    }

    public static boolean livingEntry(
            LivingEntity target, DamageSource source, float amount, BooleanSupplier call) {
        // The `binding` dereference relies on the ACTIVE invariant above. A target or source the
        // binding rejects hides the capture from deeper hooks for this call only.
        Capture capture = ACTIVE.get();
        set(capture != null && capture.binding.enter(target, source, amount) ? capture : null);
        try {
            return call.getAsBoolean();
        } finally {
            set(capture);
        }
    }

    public static boolean incoming(LivingEntity target, DamageContainer container, BooleanSupplier call) {
        Capture capture = ACTIVE.get();
        if (capture != null) {
            // Does not change ACTIVE. It only brackets the container with `bind` and a
            // `leaveContainer` in finally.
            capture.binding.bind(
                    target, container.getSource(), container.getOriginalDamage(), container);
        }
        try {
            return call.getAsBoolean();
        } finally {
            if (capture != null) {
                capture.binding.leaveContainer();
            }
        }
    }

    public static void nativeDeathCall(LivingEntity entity, DamageSource source, Runnable call) {
        Capture capture = ACTIVE.get();
        boolean previous = capture != null && capture.expectedDeathCall;
        if (capture != null) {
            // Expects a death call only for the captured target and the exact source object
            // recorded in `primary`. The earlier flag is restored afterwards to support nesting.
            capture.expectedDeathCall = capture.target == entity && capture.source == source;
        }
        try {
            call.run();
        } finally {
            if (capture != null) {
                capture.expectedDeathCall = previous;
            }
        }
    }

    public static void confirmedDeath(LivingEntity entity, DamageSource source) {
        Capture capture = ACTIVE.get();
        // Forwarded only while inside a matching `nativeDeathCall`. A death reported outside that
        // window is ignored.
        if (capture != null && capture.expectedDeathCall) {
            capture.binding.confirmedDeath(entity, source);
        }
    }

    public static void damageFinished(LivingEntity entity, DamageContainer container) {
        Capture capture = ACTIVE.get();
        if (capture != null) {
            // Reports the container's new damage, the value after modification, rather than the
            // original amount given to `bind`.
            capture.binding.damageFinished(
                    entity, container.getSource(), container, container.getNewDamage());
        }
    }

    private static void set(Capture capture) {
        if (capture == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(capture);
        }
    }

    /**
     * The final fields fix the identity checked by `current`. The mutable fields are filled in
     * order by `capture`, `bindWeapon` and `primary` on the server thread.
     */
    public static final class Capture {
        final ServerPlayer player;
        final LivingEntity target;
        final ServerLevel level;
        final ItemStack hand;
        final ItemStack copy;
        final int slot;
        /**
         * Stored as a plain object and compared only by reference, to detect a replaced
         * connection.
         */
        final Object connection;
        final long tick;
        final int playerTick;
        CombatRecoveryRules.Observation observation;
        MeleeKillStaminaService.Ticket staminaTicket;
        PowerReserveKillBuff.Ticket powerTicket;
        MeleePrimaryDispatch binding;
        DamageSource source;
        boolean expectedDeathCall;
        boolean used;
        boolean weaponObserved;
        boolean weaponBound;
        boolean cutting;
        boolean cuttingContact;
        boolean spearBleed;
        HeavyAttackService.MeleeContext spearControlContext;
        boolean spearControl;
        /**
         * The heavy execution present at construction, or null if there was none. Later checks
         * compare by reference to ensure the same heavy attack is still running.
         */
        final Object heavy;

        Capture(ServerPlayer player, LivingEntity target) {
            this.player = player;
            this.target = target;
            level = player.level();
            connection = player.connection;
            tick = level.getGameTime();
            playerTick = player.tickCount;
            hand = player.getMainHandItem();
            // A content copy of the held stack, used to detect changes made to the same instance.
            copy = hand.copy();
            slot = player.getInventory().getSelectedSlot();
            heavy = HeavyAttackService.meleeExecutionIdentity(player);
        }
    }
}
