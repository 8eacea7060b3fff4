/*
 * Decides, for a player's melee hit on a zombie, whether the hit takes the head or executes the
 * target, and if so raises the damage to at least the target's health. capture or captureBrawling
 * snapshots attacker, target, hand, tick and the paid skill observation. primary then attaches a
 * PowerHeadLossClaim and installs the capture in a thread-local while the attack runs. The public
 * hooks run inside the damage pipeline in the order the claim expects; each advances it and either
 * exposes the capture to nested calls or hides it. healthAmount makes the roll and rewrites the
 * container, and dispatch reports a confirmed loss afterwards.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ZombieHeadLossApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

public final class PowerHeadLossScope {
    /**
     * Holds at most one capture per thread. A capture or primary call made while one is set
     * invalidates that one instead of nesting inside it.
     */
    private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();

    private PowerHeadLossScope() {
    }

    /**
     * Returns a capture only if it survives a full observation on the same tick. It returns null
     * otherwise, including when any check throws.
     */
    static Capture capture(ServerPlayer player,
                           Entity entity,
                           DamageSource source,
                           ItemStack hand,
                           HeavyAttackService.MeleeContext payment) {
        // An active capture means this attack is nested inside another one. The outer capture is
        // spoiled and no new one is made.
        Capture parent = ACTIVE.get();
        if (parent != null) {
            parent.invalidate();
            return null;
        }
        if (!(entity instanceof Zombie target)
                || payment == null
                || source.getEntity() != player
                || source.getDirectEntity() != player
                || !source.is(DamageTypes.PLAYER_ATTACK)
                || !eligible(target, hand, payment)) {
            return null;
        }

        // The capture is installed while observe runs, so any capture attempted from inside that
        // call invalidates this one. It is always removed afterwards; only primary installs it
        // again.
        Capture capture = new Capture(player, target, source, hand, payment);
        ACTIVE.set(capture);
        Capture accepted = null;
        try {
            capture.paid = observe(capture);
            if (capture.paid != null && local(capture)) {
                accepted = capture;
            }
        } catch (LinkageError | RuntimeException ignored) {
            accepted = null;
        } finally {
            ACTIVE.remove();
        }
        return accepted;
    }

    /**
     * Any of three routes qualifies. The first is a weapon source above zero. The second is an
     * execution chance when the target's class is exactly Zombie, with subclasses excluded. The
     * third, only for hits without an execution, is the reference-and-rank head-loss rule.
     */
    private static boolean eligible(
            Zombie target,
            ItemStack hand,
            HeavyAttackService.MeleeContext payment) {
        MeleeReference reference = payment.quote().reference();
        CharacterSkillRanks.Snapshot ranks = payment.quote().snapshot();
        int reserveRank = ranks.rank(CharacterSkillRanks.Role.POWER_RESERVE);
        int medicineRank = ranks.rank(CharacterSkillRanks.Role.FIELD_MEDICINE);
        boolean execution = payment.execution() != null;
        return AttributeMeleeRules.weaponSource(hand, execution) > 0.0
                || (target.getClass() == Zombie.class
                && AttributeMeleeRules.executionChance(reference, medicineRank)
                > 0.0)
                || (!execution && AttributeMeleeRules.headLossEligible(
                reference,
                reserveRank,
                AttributeMeleeRules.rank(reference, ranks),
                medicineRank));
    }

    /**
     * Brawling counterpart of capture. It needs the brawling hit to be paid and eligible by
     * resilience, takes no melee payment, and keeps the brawling capture so later checks can
     * compare its receipt, heavy payment and quote.
     */
    static Capture captureBrawling(BrawlingDamageScope.Capture capture) {
        Capture parent = ACTIVE.get();
        if (parent != null) {
            parent.invalidate();
            return null;
        }
        if (!BrawlingAttributeScope.paid(capture)
                || !(capture.target instanceof Zombie target)
                || !BrawlingAttributeRules.headLossEligible(
                BrawlingAttributeScope.quote(capture).reference(),
                BrawlingAttributeScope.quote(capture).rank(),
                BrawlingAttributeScope.resilience(capture))
                || capture.source.getEntity() != capture.player
                || capture.source.getDirectEntity() != capture.player
                || !capture.source.is(DamageTypes.PLAYER_ATTACK)) {
            return null;
        }
        Capture scope = new Capture(
                capture.player,
                target,
                capture.source,
                capture.hand,
                null,
                capture);
        // Uses the same install, observe and remove sequence as capture.
        ACTIVE.set(scope);
        Capture accepted = null;
        try {
            scope.paid = observe(scope);
            if (scope.paid != null && local(scope)) {
                accepted = scope;
            }
        } catch (LinkageError | RuntimeException ignored) {
            accepted = null;
        } finally {
            ACTIVE.remove();
        }
        return accepted;
    }

    /**
     * A weapon hit needs the main hand to still hold the very same stack object, as a single item,
     * equal to the snapshot copy. A brawling hit started bare-handed only needs the hand to still
     * be empty; otherwise the same identity, count and match rules apply.
     */
    private static boolean handCurrent(Capture capture) {
        ItemStack current = capture.player.getMainHandItem();
        if (capture.brawling == null) {
            return current == capture.hand
                    && capture.hand.getCount() == 1
                    && ItemStack.matches(capture.copy, capture.hand);
        }
        if (capture.copy.isEmpty()) {
            return current.isEmpty()
                    && ItemStack.matches(capture.copy, current);
        }
        return current == capture.hand
                && current.getCount() == 1
                && ItemStack.matches(capture.copy, current);
    }

    /**
     * Checked before and after external calls. The capture stays usable only on the server thread
     * and within the same game tick and player tick it was made in. It also needs the same
     * connection, slot and hand, both entities alive and resolvable, and a player who is not a
     * spectator, has no infinite materials and is not spin-attacking. Because the tick must match
     * exactly, a capture fails every check on the next tick.
     */
    private static boolean local(Capture capture) {
        return !capture.invalid
                && (capture.claim == null || capture.claim.valid())
                && capture.level.getServer().isSameThread()
                && capture.player.level() == capture.level
                && capture.target.level() == capture.level
                && capture.level.getGameTime() == capture.tick
                && capture.player.tickCount == capture.playerTick
                && capture.player.connection == capture.connection
                && capture.player.connection != null
                && capture.player.connection.player == capture.player
                && !capture.player.hasDisconnected()
                && capture.level.getServer().getPlayerList().getPlayer(
                capture.player.getUUID()) == capture.player
                && capture.level.getEntity(
                capture.target.getUUID()) == capture.target
                && capture.player.isAlive()
                && !capture.player.isRemoved()
                && !capture.player.isSpectator()
                && !capture.player.hasInfiniteMaterials()
                && !capture.player.isAutoSpinAttack()
                && capture.target.isAlive()
                && !capture.target.isRemoved()
                && handCurrent(capture)
                && capture.player.getInventory().getSelectedSlot()
                == capture.slot
                && paymentCurrent(capture);
    }

    /**
     * There are three cases. A brawling heavy payment must still be the player's current execution
     * and have an invocation. A hit with no execution needs the player to have none now. An
     * execution-backed hit must match both the current execution and the one recorded for this
     * target and invocation.
     */
    private static boolean paymentCurrent(Capture capture) {
        Object current = HeavyAttackService.meleeExecutionIdentity(
                capture.player);
        if (capture.brawlingHeavyPayment != null) {
            return capture.brawlingHeavyPayment.invocation() != null
                    && current == capture.brawlingHeavyPayment.execution();
        }
        if (capture.payment == null || capture.payment.execution() == null) {
            return current == null;
        }
        return current == capture.payment.execution()
                && NormalMeleePaymentScope.execution(
                capture.player,
                capture.target,
                capture.payment.invocation()) == current;
    }

    /**
     * Returns the ranks and economy the payment was priced with, or null if anything changed. A
     * brawling hit reuses its quote's own observation after checking that the brawling capture
     * still holds the same receipt, heavy payment and quote.
     */
    private static CombatRecoveryRules.Observation observe(Capture capture) {
        if (!local(capture)) {
            return null;
        }
        if (capture.brawling != null) {
            if (capture.brawling.receipt != capture.brawlingReceipt
                    || capture.brawling.heavyPayment
                    != capture.brawlingHeavyPayment
                    || !BrawlingAttributeScope.paid(capture.brawling)
                    || BrawlingAttributeScope.quote(capture.brawling)
                    != capture.brawlingQuote
                    || !BrawlingDamageScope.current(capture.brawling)
                    || !local(capture)) {
                return null;
            }
            return capture.brawlingReceipt != null
                    ? capture.brawlingReceipt.quote().observation()
                    : capture.brawlingHeavyPayment.impact().gross()
                    .quote()
                    .observation();
        }
        if (capture.payment.execution() != null && (
                !HeavyAttackService.sameMeleeContext(
                        capture.player,
                        capture.target,
                        capture.payment)
                        || !local(capture))) {
            return null;
        }
        // local is checked again after each progression call, so any state change during that call
        // is caught.
        var ranks = CharacterProgressionApi.skillRanksSnapshot(
                capture.level.getServer(), capture.player.getUUID());
        if (!local(capture) || ranks.isEmpty()) {
            return null;
        }
        var economy = CharacterProgressionApi.snapshot(
                capture.player.getUUID());
        if (!local(capture) || economy.isEmpty()) {
            return null;
        }
        // Ranks are read a second time and must equal the first read and the snapshot the payment
        // quoted. Their owner revision must equal the economy revision, so both snapshots describe
        // the same state.
        var currentRanks = CharacterProgressionApi.skillRanksSnapshot(
                capture.level.getServer(), capture.player.getUUID());
        if (!local(capture) || currentRanks.isEmpty()
                || !ranks.equals(currentRanks)
                || !currentRanks.get().equals(capture.payment.quote().snapshot())
                || currentRanks.get().ownerRevision()
                != economy.get().revision()) {
            return null;
        }
        return new CombatRecoveryRules.Observation(
                currentRanks.get(), economy.get());
    }

    /**
     * Runs the attack action with the capture active and bound to a new claim for this entity,
     * source and amount. A capture gets at most one claim, so a second call with it runs the
     * action with no capture active. If a capture is already active, it is invalidated and the
     * action also runs without one.
     */
    static boolean primary(Capture capture,
                           Entity entity,
                           DamageSource source,
                           float amount,
                           BooleanSupplier action) {
        Capture parent = ACTIVE.get();
        if (parent != null) {
            parent.invalidate();
        }
        boolean bound = parent == null
                && capture != null
                && capture.claim == null
                && capture.target == entity
                && capture.source == source
                && Float.isFinite(amount)
                && amount > 0.0F
                && local(capture);
        if (bound) {
            capture.claim = new PowerHeadLossClaim(entity, source, amount);
        }
        set(bound ? capture : null);
        // The finally block puts the outer value back even if the action throws; with no outer
        // value it removes the entry.
        try {
            return action.getAsBoolean();
        } finally {
            set(parent);
        }
    }

    /**
     * Moves the claim to its dispatch stage for the real damage call, and only the first matching
     * call opens it. The capture is visible during the action only if that succeeded, so hooks
     * reached after a refused dispatch see none.
     */
    static boolean dispatch(Entity entity,
                            DamageSource source,
                            float amount,
                            boolean actual,
                            BooleanSupplier action) {
        Capture capture = ACTIVE.get();
        boolean open = capture != null
                && capture.claim != null
                && capture.claim.dispatch(entity, source, amount, actual);
        set(open ? capture : null);
        try {
            boolean result = action.getAsBoolean();
            // The ticket hears of a loss only when the action succeeded, healthAmount chose head
            // loss rather than execution, and the death was confirmed inside the death body.
            if (open && result && capture.selected
                    && capture.claim.confirmed()
                    && capture.targetProof != null) {
                capture.targetProof.confirmedLoss();
            }
            return result;
        } finally {
            set(capture);
        }
    }

    /**
     * Entry needs dispatch to have happened first, and the amount must equal the one bound in
     * primary bit for bit.
     */
    public static boolean livingEntry(LivingEntity target,
                                      DamageSource source,
                                      float amount,
                                      BooleanSupplier original) {
        Capture capture = ACTIVE.get();
        boolean open = capture != null
                && capture.claim != null
                && capture.claim.enter(target, source, amount);
        set(open ? capture : null);
        try {
            return original.getAsBoolean();
        } finally {
            set(capture);
        }
    }

    /**
     * Records the container without changing ACTIVE. A non-matching original damage, a second
     * container, or a call before entry invalidates the claim.
     */
    public static boolean incoming(LivingEntity target,
                                   DamageContainer container,
                                   BooleanSupplier original) {
        Capture capture = ACTIVE.get();
        if (capture != null && capture.claim != null) {
            capture.claim.bind(
                    target,
                    container.getSource(),
                    container.getOriginalDamage(),
                    container);
        }
        return original.getAsBoolean();
    }

    /**
     * Opens the window in which one actual call may follow. closeDelegate runs in finally and
     * shuts it whether or not actual ran.
     */
    public static void delegate(LivingEntity owner,
                                DamageSource source,
                                Runnable action) {
        Capture capture = ACTIVE.get();
        boolean open = capture != null
                && capture.claim != null
                && capture.claim.delegate(owner, source);
        set(open ? capture : null);
        try {
            action.run();
        } finally {
            if (open) {
                capture.claim.closeDelegate();
            }
            set(capture);
        }
    }

    /**
     * Opens the actual window for the bound container. healthAmount can claim only inside this
     * window, and closing it is what lets deathCall arm.
     */
    public static void actual(LivingEntity owner,
                              DamageSource source,
                              DamageContainer container,
                              Runnable action) {
        Capture capture = ACTIVE.get();
        boolean open = capture != null
                && capture.claim != null
                && capture.claim.actual(owner, source, container);
        set(open ? capture : null);
        try {
            action.run();
        } finally {
            if (open) {
                capture.claim.closeActual();
            }
            set(capture);
        }
    }

    /**
     * Returns modified unchanged unless this is the first claim inside the actual window, every
     * recheck passes and a roll succeeds; then it returns at least the target's health. Nothing is
     * written to the container until all checks pass, and any exception returns modified.
     */
    public static float healthAmount(LivingEntity target,
                                     DamageContainer container,
                                     float modified) {
        Capture capture = ACTIVE.get();
        if (capture == null
                || capture.claim == null
                || !capture.claim.claim(target, container)) {
            return modified;
        }
        boolean selected;
        float healthAmount;
        float inflictedAmount;
        try {
            // Only the plain DamageContainer class is handled. A subclass leaves damage untouched
            // even though the claim is already spent.
            if (container.getClass() != DamageContainer.class) {
                return modified;
            }
            float health = target.getHealth();
            float maxHealth = target.getMaxHealth();
            float inflicted = container.getInflictedDamage();
            if (!local(capture)
                    || !Float.isFinite(modified)
                    || modified <= 0.0F
                    || !Float.isFinite(inflicted)
                    || inflicted <= 0.0F) {
                return modified;
            }
            // Brawling hits get medicine rank 0 and no execution chance. Executions also need the
            // target's class to be exactly Zombie.
            int medicineRank = capture.brawling == null
                    ? capture.paid.ranks().rank(
                    CharacterSkillRanks.Role.FIELD_MEDICINE)
                    : 0;
            double executionChance = capture.brawling == null
                    && capture.target.getClass() == Zombie.class
                    ? AttributeMeleeRules.executionChance(
                    capture.payment.quote().reference(),
                    medicineRank)
                    : 0.0;
            capture.targetProof = ZombieHeadLossApi.observe(
                    capture.player, capture.target);
            boolean proof = capture.targetProof != null
                    && capture.targetProof.current();
            // Without a current ticket, only an execution can still apply. The test reads as (no
            // proof and no execution chance) or not local.
            if (!proof && executionChance <= 0.0 || !local(capture)) {
                return modified;
            }
            // Non-brawling hits use resilience 1.
            int resilience = capture.brawling == null
                    ? 1
                    : BrawlingAttributeScope.resilience(capture.brawling);
            boolean execution = capture.payment != null
                    && capture.payment.execution() != null;
            double weaponSource = capture.brawling == null
                    ? AttributeMeleeRules.weaponSource(
                    capture.hand, execution)
                    : 0.0;
            double headChance = proof ? headLossChance(
                    capture,
                    execution,
                    weaponSource,
                    medicineRank,
                    resilience,
                    modified,
                    health,
                    maxHealth) : 0.0;
            if (headChance <= 0.0 && executionChance <= 0.0) {
                return modified;
            }
            // The roll is drawn before the final recheck, and one value serves both the head-loss
            // test and the execution test.
            double roll = capture.target.getRandom().nextDouble();
            // Everything read so far must still hold: the paid observation, health and max health,
            // source, the container's new and inflicted damage, and brawling resilience. Any
            // difference returns modified with no effect.
            CombatRecoveryRules.Observation current = observe(capture);
            boolean currentProof = proof && capture.targetProof.current();
            if (current == null
                    || !current.equals(capture.paid)
                    || !local(capture)
                    || (!currentProof && executionChance <= 0.0)
                    || !local(capture)
                    || target.getHealth() != health
                    || target.getMaxHealth() != maxHealth
                    || container.getSource() != capture.source
                    || container.getNewDamage() != modified
                    || container.getInflictedDamage() != inflicted
                    || capture.brawling != null
                    && resilience != BrawlingAttributeScope.resilience(
                    capture.brawling)) {
                return modified;
            }
            // Head loss needs a ticket that is still current. Non-brawling hits without a weapon
            // source use the reference-and-rank rule; all other hits use the plain attribute test.
            selected = currentProof
                    && headChance > 0.0
                    && (capture.brawling == null && weaponSource <= 0.0
                    ? AttributeMeleeRules.headLossSucceeds(
                    capture.payment.quote().reference(),
                    capture.paid.ranks().rank(
                            CharacterSkillRanks.Role.POWER_RESERVE),
                    AttributeMeleeRules.rank(
                            capture.payment.quote().reference(),
                            capture.paid.ranks()),
                    medicineRank,
                    headChance,
                    roll)
                    : AttributeMeleeRules.attributeSucceeds(
                    headChance, roll));
            // If head loss fails, the same roll may still pass the execution test, which is given
            // the head chance only while the ticket is current. An execution leaves selected
            // false.
            if (!selected && !AttributeMeleeRules.executionSucceeds(
                    currentProof ? headChance : 0.0,
                    executionChance,
                    roll)) {
                return modified;
            }
            // With health 12, modified 5 and inflicted 5, healthAmount is max(5, 12) = 12 and
            // inflictedAmount is 5 + 12 − 5 = 12. With modified 15 and inflicted 5, they stay 15
            // and 5.
            healthAmount = PowerHeadLossRules.healthDamage(
                    modified, health);
            inflictedAmount = PowerHeadLossRules.inflictedDamage(
                    inflicted, modified, healthAmount);
            if (!Float.isFinite(healthAmount)
                    || !Float.isFinite(inflictedAmount)) {
                return modified;
            }
        } catch (LinkageError | RuntimeException ignored) {
            return modified;
        }
        // The inflicted figure is set as new damage just before captureInflictedDamage runs. It is
        // then replaced by the health figure, which is also the value returned.
        container.setNewDamage(inflictedAmount);
        container.captureInflictedDamage();
        container.setNewDamage(healthAmount);
        // selected is written only here, after a successful roll, so dispatch can tell head loss
        // apart from an execution.
        capture.selected = selected;
        return healthAmount;
    }

    /**
     * Picks one of three formulas: the brawling rule with resilience, the weapon formula when the
     * hand gives a weapon source, or else the reference formula. The reference formula gives 0 for
     * execution-backed hits. Every formula is given the ticket's head multiplier.
     */
    private static double headLossChance(Capture capture,
                                         boolean execution,
                                         double weaponSource,
                                         int medicineRank,
                                         int resilience,
                                         float modified,
                                         float health,
                                         float maxHealth) {
        double headMultiplier = capture.targetProof.headMultiplier();
        if (capture.brawling != null) {
            return BrawlingAttributeRules.headLossChance(
                    capture.brawlingQuote.reference(),
                    capture.brawlingQuote.rank(),
                    resilience,
                    modified,
                    health,
                    maxHealth,
                    headMultiplier);
        }
        MeleeReference reference = capture.payment.quote().reference();
        int reserveRank = capture.paid.ranks().rank(
                CharacterSkillRanks.Role.POWER_RESERVE);
        int referenceRank = AttributeMeleeRules.rank(
                reference, capture.paid.ranks());
        if (weaponSource > 0.0) {
            return AttributeMeleeRules.weaponHeadLossChance(
                    weaponSource,
                    execution,
                    reference,
                    reserveRank,
                    referenceRank,
                    medicineRank,
                    modified,
                    health,
                    maxHealth,
                    headMultiplier);
        }
        return execution ? 0.0
                : AttributeMeleeRules.headLossChance(
                reference,
                reserveRank,
                referenceRank,
                medicineRank,
                modified,
                health,
                maxHealth,
                headMultiplier);
    }

    /**
     * Arms the death stage only after a claim and a closed actual window. ACTIVE is not changed
     * here, and closeDeath disarms the stage after the action.
     */
    public static void deathCall(LivingEntity target,
                                 DamageSource source,
                                 Runnable action) {
        Capture capture = ACTIVE.get();
        boolean open = capture != null
                && capture.claim != null
                && capture.claim.armDeath(target, source);
        try {
            action.run();
        } finally {
            if (open) {
                capture.claim.closeDeath();
            }
        }
    }

    /**
     * Death entry is accepted only once. The capture stays visible only if entry was accepted, and
     * closeDeathBody ends the span in which confirmedDeath counts.
     */
    public static void deathEntry(LivingEntity target,
                                  DamageSource source,
                                  Runnable action) {
        Capture capture = ACTIVE.get();
        boolean open = capture != null
                && capture.claim != null
                && capture.claim.enterDeath(target, source);
        set(open ? capture : null);
        try {
            action.run();
        } finally {
            if (open) {
                capture.claim.closeDeathBody();
            }
            set(capture);
        }
    }

    /**
     * Marks the claim confirmed only inside an armed, entered death body for the same target and
     * source; otherwise the call does nothing.
     */
    public static void confirmedDeath(LivingEntity target,
                                      DamageSource source) {
        Capture capture = ACTIVE.get();
        if (capture != null && capture.claim != null) {
            capture.claim.confirmed(target, source);
        }
    }

    /**
     * Passing null removes the entry instead of storing null.
     */
    private static void set(Capture capture) {
        if (capture == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(capture);
        }
    }

    /**
     * State for one hit, fixed at construction. local and handCurrent later compare player, level,
     * tick, player tick, connection, slot and the hand copy against it. The mutable fields fill in
     * as the hit goes on: paid in capture, claim in primary, and targetProof and selected in
     * healthAmount.
     */
    static final class Capture {
        final ServerPlayer player;
        final Zombie target;
        final DamageSource source;
        final ServerLevel level;
        final Object connection;
        final long tick;
        final int playerTick;
        final int slot;
        final ItemStack hand;
        final ItemStack copy;
        final HeavyAttackService.MeleeContext payment;
        final BrawlingDamageScope.Capture brawling;
        final NormalMeleePaymentScope.BrawlingReceipt brawlingReceipt;
        final HeavyAttackService.HeavyBrawlingPaymentContext
                brawlingHeavyPayment;
        final BrawlingSkillConsumer.PaidQuote brawlingQuote;
        CombatRecoveryRules.Observation paid;
        PowerHeadLossClaim claim;
        ZombieHeadLossApi.Ticket targetProof;
        boolean invalid;
        boolean selected;

        Capture(ServerPlayer player,
                Zombie target,
                DamageSource source,
                ItemStack hand,
                HeavyAttackService.MeleeContext payment) {
            this(player, target, source, hand, payment, null);
        }

        Capture(ServerPlayer player,
                Zombie target,
                DamageSource source,
                ItemStack hand,
                HeavyAttackService.MeleeContext payment,
                BrawlingDamageScope.Capture brawling) {
            this.brawling = brawling;
            // The brawling receipt, heavy payment and quote are frozen here so observe can detect
            // if the brawling capture later holds different ones.
            this.brawlingReceipt = brawling == null ? null : brawling.receipt;
            this.brawlingHeavyPayment = brawling == null
                    ? null : brawling.heavyPayment;
            this.brawlingQuote = BrawlingAttributeScope.quote(brawling);
            this.player = player;
            this.target = target;
            this.source = source;
            this.hand = hand;
            // The copy keeps the stack's state at capture time, so handCurrent can detect changes
            // made to the same stack object.
            this.copy = hand.copy();
            this.payment = payment;
            this.level = player.level();
            this.connection = player.connection;
            this.tick = level.getGameTime();
            this.playerTick = player.tickCount;
            this.slot = player.getInventory().getSelectedSlot();
        }

        /**
         * Invalidates the claim too, so a spoiled capture fails every later stage.
         */
        void invalidate() {
            invalid = true;
            if (claim != null) {
                claim.invalidate();
            }
        }
    }
}
