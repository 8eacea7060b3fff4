/*
 * Carries one bare-hand or knuckle strike's checked brawling state from the swing to the damage
 * event, and adds the skill bonus there. capture builds a Capture only when the hand, the skill
 * snapshot and the normal receipt or heavy payment all agree. itemBonus and critical then record
 * the vanilla modifiers, and primary puts the capture in a per-thread slot while the native hit
 * runs. The nested hooks (dispatch, livingEntry, incoming, nativeDeathCall, confirmedDeath,
 * damageFinished) keep that slot only for the call matching the primary hit, and restore it
 * afterwards. appendSkill reads the slot to raise the damage, and after the hit primary grants
 * kill stamina or posts a power-hit event when the binding confirms it.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.engine.BrawlingKillStamina;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ConfirmedBrawlingPowerHitEvent;
import de.ixvenia.dtccore.api.ZombieHeadLossApi;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The melee-sequence lifetime for one DTC Core brawling strike.
 */
public final class BrawlingDamageScope {

    /**
     * Holds the capture of the hit being dispatched on this thread, and is empty outside primary.
     * Every hook saves and restores it, so nested or unrelated damage calls never see another
     * hit's capture.
     */
    private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();

    private BrawlingDamageScope() {}

    /**
     * Returns null for any strike that is not a plain player attack on a living target with a
     * brawling reference and a present skill snapshot. itemBonus, critical and primary all accept
     * that null.
     */
    public static Capture capture(
            ServerPlayer player,
            Entity target,
            DamageSource source,
            ItemStack hand,
            float nativeScaledBase,
            float scale,
            NormalMeleePaymentScope.Invocation invocation) {
        // sameHand, given the same stack as both expected arguments, checks that hand is the very
        // stack in the selected main-hand slot (or both are empty) and still matches it.
        if (player.isAutoSpinAttack()
                || !(target instanceof LivingEntity)
                || !source.is(DamageTypes.PLAYER_ATTACK)
                || source.getEntity() != player || source.getDirectEntity() != player
                || !sameHand(player, hand, hand, player.getInventory().getSelectedSlot())) {
            return null;
        }
        // The riding state is read now, before any of the later payment and skill reads.
        boolean ridingAtInvocation = player.isPassenger();
        MeleeReference reference = BrawlingSkillConsumer.reference(hand);
        HeavyAttackService.BrawlingContext context =
                HeavyAttackService.brawlingContext(player, target);
        if (reference == null || context == null || context.snapshot().isEmpty()) {
            return null;
        }
        // At most one payment is read: the normal receipt when the context has no heavy execution,
        // otherwise the heavy payment. The paid quote comes from whichever one exists.
        NormalMeleePaymentScope.BrawlingReceipt receipt = context.execution() == null
                ? NormalMeleePaymentScope.confirmedBrawling(player, target, invocation)
                : null;
        HeavyAttackService.HeavyBrawlingPaymentContext heavy = context.execution() != null
                ? HeavyAttackService.heavyBrawlingPayment(player, target, invocation)
                : null;
        BrawlingSkillConsumer.PaidQuote paidQuote = receipt != null
                ? receipt.quote()
                : heavy != null ? heavy.impact().gross().quote() : null;
        // With rank 0 the strike is captured only when a paid quote shows resilience above 1. Rank
        // 0 with no quote, or with resilience 1 or lower, returns null.
        if (context.snapshot().get().rank() == 0
                && (paidQuote == null || paidQuote.resilience() <= 1)) {
            return null;
        }
        // The receipt must quote the same reference object, owner revision and rank as the context
        // snapshot. A skill change between payment and hit therefore drops the capture.
        if (receipt != null && (receipt.quote().reference() != reference
                || receipt.quote().observation().ranks().ownerRevision()
                        != context.snapshot().get().ownerRevision()
                || receipt.quote().rank() != context.snapshot().get().rank())) {
            return null;
        }
        // The heavy payment must belong to this exact execution and agree with the snapshot on
        // reference, rank and owner revision.
        if (heavy != null && (heavy.execution() != context.execution()
                || paidQuote.reference() != reference
                || paidQuote.rank() != context.snapshot().get().rank()
                || paidQuote.observation().ranks().ownerRevision()
                        != context.snapshot().get().ownerRevision())) {
            return null;
        }
        // An empty hand uses multiplier 1.0. A held wrap uses its tool tier's entity-damage
        // multiplier, or 1.0 when it has no tier profile.
        double tierMultiplier = hand.isEmpty() ? 1.0
                : TieredToolSystem.resolve(hand)
                        .map(profile -> profile.tier().entityDamageMultiplier())
                        .orElse(1.0);
        // This parses as (receipt and not current) or (heavy and not current), so the payment is
        // confirmed again after the tier lookup, just before the capture is built.
        if (receipt != null
                && !NormalMeleePaymentScope.currentBrawling(player, target, receipt)
                || heavy != null
                        && !BrawlingAttributeScope.currentHeavy(player, target, heavy)) {
            return null;
        }
        // referenceMc is the reference's entity damage at the resolved tier. The hand copy and the
        // slot are taken in the constructor.
        return new Capture(
                player, target, source, hand, context, receipt, heavy,
                reference.entityDamage(tierMultiplier, false),
                scale, nativeScaledBase, ridingAtInvocation);
    }

    /**
     * Stores the item damage bonus. Until this is called it stays NaN, which makes
     * BrawlingSkillMath.ownNormalBasis return 0, so the rank append adds nothing.
     */
    public static void itemBonus(Capture capture, float itemBonus) {
        if (capture != null) {
            capture.itemBonus = itemBonus;
        }
    }

    /**
     * Stores the critical multiplier, which defaults to 1.0. The basis caps it at 1, so only a
     * factor below 1 changes the result.
     */
    public static void critical(Capture capture, float crit) {
        if (capture != null) {
            capture.critMultiplier = crit;
        }
    }

    /**
     * True when the selection is still the recorded slot and the main hand is either still empty
     * (for an empty expected stack) or the very same stack object, and its contents still match
     * the copy. A swapped, moved or altered stack fails.
     */
    private static boolean sameHand(ServerPlayer player, ItemStack expected,
            ItemStack expectedCopy, int slot) {
        ItemStack current = player.getMainHandItem();
        return player.getInventory().getSelectedSlot() == slot
                && (expectedCopy.isEmpty() ? current.isEmpty() : current == expected)
                && ItemStack.matches(expectedCopy, current);
    }

    /**
     * Checks a capture again at any point in the hit. The player must still be present and in the
     * target's level, with the same hand and brawling context, and each payment held must still be
     * current. The capture must not be null.
     */
    static boolean current(Capture capture) {
        return !capture.player.isRemoved()
                && capture.player.level() == capture.target.level()
                && sameHand(capture.player, capture.hand, capture.handCopy, capture.slot)
                && HeavyAttackService.sameBrawlingContext(
                        capture.player, capture.target, capture.context)
                && (capture.receipt == null
                        || NormalMeleePaymentScope.currentBrawling(
                                capture.player, capture.target, capture.receipt))
                && (capture.heavyPayment == null
                        || BrawlingAttributeScope.currentHeavy(
                                capture.player, capture.target, capture.heavyPayment));
    }

    /**
     * Runs the primary hit with the capture active. A stale or mismatched
     * capture is dropped to null.
     */
    public static boolean primary(
            Capture capture, Entity target, DamageSource source, float amount,
            float magicBoostDelta, Operation<Boolean> hit) {
        // The outer capture is saved so that a nested primary hit restores it instead of clearing
        // the slot.
        Capture previous = ACTIVE.get();
        // The capture becomes active only for the exact target and source objects it was built
        // for, a finite positive amount, and while it is still current. Otherwise the hit runs
        // with the slot cleared.
        Capture active = capture != null && capture.target == target
                && capture.source == source && Float.isFinite(amount) && amount > 0.0F
                && current(capture) ? capture : null;
        if (active != null) {
            active.primaryAmount = amount;
            active.magicBoost = magicBoostDelta;
            // A fresh binding for each primary call ties the nested hooks to this target, source
            // and amount.
            active.binding = new MeleePrimaryDispatch(target, source, amount);
        }
        ACTIVE.set(active);
        try {
            // The native hit runs with the capture active, and its boolean result gates both
            // follow-ups below.
            boolean expedition = hit.call(target, source, amount);
            // Kill stamina is granted only when the target is dead, the hit reported success and
            // the binding confirms the kill once. Rank 0 grants nothing.
            if (active != null && target instanceof LivingEntity living
                    && living.isDeadOrDying() && active.binding.claimKill(expedition)) {
                // orElseThrow cannot fail here, because capture rejected any context whose
                // snapshot was empty.
                int rank = active.context.snapshot().orElseThrow().rank();
                if (rank > 0) {
                    BrawlingKillStamina.confirmed(
                            active.player, active.target.level(), rank);
                }
            }
            // A heavy swing that applied damage and left the target alive
            // publishes a control notification.
            if (active != null && active.context.execution() != null
                    && target instanceof LivingEntity living && living.isAlive()
                    && active.binding.claimControl(expedition)) {
                publishPowerControl(active, living);
            }
            return expedition;
        } finally {
            // Restoring in finally keeps the slot correct even when the hit throws.
            restore(previous);
        }
    }

    /** Posts the bare-hand power hit event when rank and hand still match. */
    private static void publishPowerControl(Capture active, LivingEntity target) {
        try {
            // Posting needs rank 2 or higher and the same hand. A fresh snapshot must still report
            // the captured rank, so a rank change during the hit suppresses the event.
            int rank = active.context.snapshot().orElseThrow().rank();
            if (rank < 2
                    || !sameHand(active.player, active.hand, active.handCopy, active.slot)) {
                return;
            }
            BrawlingSkillConsumer.snapshot(active.player)
                    .filter(snapshot -> snapshot.rank() == rank)
                    .ifPresent(snapshot -> NeoForge.EVENT_BUS.post(
                            new ConfirmedBrawlingPowerHitEvent(
                                    active.player, target, rank)));
        } catch (RuntimeException ex) {
            // A failing listener is logged and swallowed, so the finished hit and its return value
            // are unaffected.
            DtcSurvivalMod.LOGGER.warn(
                    "Brawling control notification failed; no retry", ex);
        }
    }

    /** Keeps the capture active only for the matching primary dispatch. */
    static boolean dispatch(
            Entity target, DamageSource source, float amount,
            boolean acquiredNamedGuard, BooleanSupplier expedition) {
        // When the binding rejects this dispatch, the slot is narrowed to null so that unrelated
        // damage calls made during the hit cannot see the capture.
        Capture active = ACTIVE.get();
        boolean bound = active != null && active.binding != null
                && active.binding.dispatch(target, source, amount, acquiredNamedGuard);
        ACTIVE.set(bound ? active : null);
        try {
            return expedition.getAsBoolean();
        } finally {
            if (bound) {
                // finishDispatch runs only for a dispatch the binding accepted, before the slot is
                // restored to the capture seen on entry.
                active.binding.finishDispatch();
            }
            restore(active);
        }
    }

    /** Keeps the capture active only for the matching living entry. */
    public static boolean livingEntry(
            LivingEntity entity, ServerLevel level, DamageSource source,
            float amount, Operation<Boolean> expedition) {
        Capture active = ACTIVE.get();
        // As in dispatch, only the entry the binding accepts keeps the capture. The finally block
        // restores the value seen on entry.
        boolean bound = active != null && active.binding != null
                && active.binding.enter(entity, source, amount);
        ACTIVE.set(bound ? active : null);
        try {
            return expedition.call(level, source, amount);
        } finally {
            restore(active);
        }
    }

    /** Binds the incoming damage container for the duration of the call. */
    public static boolean incoming(
            LivingEntity entity, DamageContainer container,
            Operation<Boolean> expedition) {
        Capture active = ACTIVE.get();
        // This hook leaves the slot unchanged. It only asks the binding to adopt the container
        // whose source and original damage match, and releases the container in finally when it
        // did.
        boolean bound = active != null && active.binding != null && active.binding.bind(
                entity, container.getSource(), container.getOriginalDamage(), container);
        try {
            return expedition.call(entity, container);
        } finally {
            if (bound) {
                active.binding.leaveContainer();
            }
        }
    }

    /** Records a death only while inside the matching native death call. */
    public static void confirmedDeath(LivingEntity entity, DamageSource source) {
        Capture active = ACTIVE.get();
        // The death is forwarded only while nativeDeathCall has flagged the matching native death
        // call, so deaths reported from anywhere else are ignored.
        if (active != null && active.binding != null && active.expectedDeathCall) {
            active.binding.confirmedDeath(entity, source);
        }
    }

    public static void nativeDeathCall(
            LivingEntity entity, DamageSource source, Operation<Void> die) {
        Capture active = ACTIVE.get();
        // The flag is raised only for the captured target and source. Its previous value is saved
        // and put back, so a nested death call cannot clear an outer one.
        boolean matched = active != null && active.target == entity
                && active.source == source && active.binding != null;
        boolean previous = matched && active.expectedDeathCall;
        if (matched) {
            active.expectedDeathCall = true;
        }
        try {
            die.call(entity, source);
        } finally {
            if (matched) {
                active.expectedDeathCall = previous;
            }
        }
    }

    public static void damageFinished(
            LivingEntity entity, DamageContainer container, Operation<Void> apply) {
        Capture active = ACTIVE.get();
        // The binding sees the final damage before the native apply runs. The apply always runs,
        // with or without a capture.
        if (active != null && active.binding != null) {
            active.binding.damageFinished(
                    entity, container.getSource(), container,
                    container.getNewDamage());
        }
        apply.call(entity, container);
    }

    /**
     * Raises the damage of the one incoming-damage event that belongs to the active capture.
     */
    static void appendSkill(LivingIncomingDamageEvent event) {
        Capture active = ACTIVE.get();
        // The binding's claim passes the event here at most once, and only for the bound
        // container. A canceled, non-finite or non-positive amount is left alone.
        if (active == null || active.binding == null
                || !active.binding.claim(
                        event.getEntity(), event.getSource(), event.getContainer())
                || event.isCanceled() || !Float.isFinite(event.getAmount())
                || event.getAmount() <= 0.0F) {
            return;
        }
        float current = event.getAmount();
        // The capture is checked again at event time, because the hand, skill or payment may have
        // changed since primary.
        if (!current(active)) {
            return;
        }
        var snapshot = active.context.snapshot().orElseThrow();
        // Rank 0 continues only when the attribute scope consults this capture.
        if (snapshot.rank() == 0 && !BrawlingAttributeScope.consults(active)) {
            return;
        }
        // Example: with referenceMc 4, scale 0.5, nativeScaledBase 3, item bonus 1, crit 1.5,
        // magic boost 0 and primary amount 10, the basis is 2. At rank 3 with power ratio 1.0, a
        // current amount of 6 becomes 6 + 2 × 1.0 × 3 / 10 = 6.6.
        float exact = BrawlingSkillMath.append(current, BrawlingSkillMath.ownNormalBasis(
                active.referenceMc, active.scale, active.nativeScaledBase,
                active.itemBonus, active.critMultiplier, active.magicBoost,
                active.primaryAmount), snapshot.rank(), active.context.powerRatio());
        boolean scaledHead = BrawlingAttributeScope.consults(active);
        ZombieHeadLossApi.Ticket appendTicket =
                BrawlingAttributeScope.observeHead(active);
        // A consulted capture that went stale during the reads cancels the hit.
        if (scaledHead && !current(active)) {
            event.setCanceled(true);
            return;
        }
        // The amount is compared bit for bit with the value read before the attribute-scope calls,
        // so any change during them, or a cancellation, skips the update. Rank 0 also needs a head
        // ticket to go on.
        if (event.isCanceled()
                || Float.floatToIntBits(event.getAmount()) != Float.floatToIntBits(current)
                || snapshot.rank() == 0 && appendTicket == null) {
            return;
        }
        var appendQuote = BrawlingAttributeScope.quote(active);
        // The headshot basis uses the paid quote's unit reference damage.
        float head = BrawlingAttributeScope.appendHeadshot(active, appendTicket, exact,
                appendQuote != null
                        ? BrawlingSkillMath.ownNormalBasis(
                                appendQuote.reference().entityDamage(1.0, false),
                                active.scale, active.nativeScaledBase,
                                active.itemBonus, active.critMultiplier,
                                active.magicBoost, active.primaryAmount)
                        : 0.0);
        // The amount written is whatever appendHeadshot returns from exact. The append result
        // alone is never written here.
        event.setAmount(head);
    }

    /**
     * When there is no outer capture, remove clears the thread-local entry instead of storing
     * null.
     */
    private static void restore(Capture previous) {
        if (previous == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(previous);
        }
    }

    /**
     * State for one strike. The final fields are fixed at capture time, while itemBonus,
     * critMultiplier, primaryAmount, magicBoost, binding and expectedDeathCall are filled in on
     * the same thread as the hit proceeds.
     */
    public static final class Capture {
        final ServerPlayer player;
        final Entity target;
        final DamageSource source;
        final ItemStack hand;
        final ItemStack handCopy;
        final int slot;
        final HeavyAttackService.BrawlingContext context;
        final NormalMeleePaymentScope.BrawlingReceipt receipt;
        final HeavyAttackService.HeavyBrawlingPaymentContext heavyPayment;
        final boolean passengerBeforeReaders;
        final PowerHeadLossScope.Capture headLoss;
        final double referenceMc;
        final float scale;
        final float nativeScaledBase;
        float itemBonus = Float.NaN;
        float critMultiplier = 1.0F;
        float primaryAmount;
        float magicBoost;
        MeleePrimaryDispatch binding;
        boolean expectedDeathCall;

        Capture(ServerPlayer player, Entity target, DamageSource source,
                ItemStack hand, HeavyAttackService.BrawlingContext context,
                NormalMeleePaymentScope.BrawlingReceipt receipt,
                HeavyAttackService.HeavyBrawlingPaymentContext heavyPayment,
                double referenceMc, float scale, float nativeScaledBase,
                boolean passengerBeforeReaders) {
            this.player = player;
            this.target = target;
            this.source = source;
            this.hand = hand;
            // The copy and the slot are taken here so that sameHand can later detect a swapped or
            // altered stack.
            this.handCopy = hand.copy();
            this.slot = player.getInventory().getSelectedSlot();
            this.context = context;
            this.receipt = receipt;
            this.heavyPayment = heavyPayment;
            this.referenceMc = referenceMc;
            this.scale = scale;
            this.nativeScaledBase = nativeScaledBase;
            this.passengerBeforeReaders = passengerBeforeReaders;
            // This runs last because it receives this, so every final field above is already
            // assigned when the capture is read.
            this.headLoss = PowerHeadLossScope.captureBrawling(this);
        }
    }
}
