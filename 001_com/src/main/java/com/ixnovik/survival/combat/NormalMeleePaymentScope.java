/*
 * Ties a player's normal melee attack to at most one stamina payment ticket and checks that the
 * ticket is still valid when the attack is permitted and paid. permission runs the vanilla
 * permission check inside a thread-local Invocation; begin, called during that check, issues a
 * Ticket from a brawling, melee skill or combat device quote, and confirm completes it once the
 * claimed and paid costs are known. Brawling tickets also go through a claim, write and confirm
 * debit sequence and produce a receipt. Later lookups use the returned Invocation to read the
 * confirmed quote, device, receipt or heavy attack execution.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.engine.StaminaService;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;

/** Fused normal-melee access. Every accepted quote must be passed to the same Minecraft attack attempt that issued it. */
public final class NormalMeleePaymentScope {
    /**
     * Invocation of the permission call currently running on this thread; the outer invocation is
     * restored when calls nest.
     */
    private static final ThreadLocal<Invocation> ACTIVE = new ThreadLocal<>();

    private NormalMeleePaymentScope() {
    }

    /**
     * Opens an invocation around vanillaPermission and returns whether the attack may go ahead,
     * together with the invocation for later lookups.
     */
    public static Result permission(ServerPlayer player, Entity target, BooleanSupplier vanillaPermission) {
        SpearStabService.attackEntered(player, target);
        // A permission call nested in another one invalidates the outer brawling debit and heavy
        // brawling invocation, so the outer attack can no longer confirm a brawling payment.
        Invocation stale = ACTIVE.get();
        if (stale != null && stale.brawlingCandidate) {
            stale.brawlingInvalid = true;
            if (stale.payment != null && stale.payment.brawlingDebit != null) {
                stale.payment.brawlingDebit.invalidate();
            }
        }
        if (stale != null && stale.heavyBrawlingCandidate) {
            HeavyAttackService.invalidateBrawlingInvocation(stale.player, stale.heavyExecution);
        }
        Invocation current = new Invocation(player, target);
        ACTIVE.set(current);
        try {
            // A heavy brawling candidate without a claimed execution is refused before vanilla
            // permission runs.
            if (current.heavyBrawlingCandidate && current.heavyExecution == null) {
                return new Result(false, current);
            }
            // vanillaPermission runs first with this invocation active, since begin and confirm
            // are expected inside it; permitted then requires the ticket it produced, if any, to
            // be completed and still current. No ticket counts as permitted.
            current.normalAllowed = vanillaPermission.getAsBoolean() && permitted(current.payment);
            // Heavy brawling attacks also need HeavyAttackService to confirm the execution against
            // this invocation.
            if (current.heavyBrawlingCandidate) {
                current.normalAllowed = current.normalAllowed
                        && HeavyAttackService.confirmBrawlingInvocation(
                                player, target, current.heavyExecution, current);
            }
            return new Result(current.normalAllowed, current);
        } finally {
            // Cleanup runs on every exit: the heavy invocation learns the outcome, the gate closes
            // so no later ticket or completion can attach, and the outer invocation becomes active
            // again.
            if (current.heavyBrawlingCandidate) {
                HeavyAttackService.closeBrawlingInvocation(
                        player, current.heavyExecution, current.normalAllowed);
            }
            current.gate.close();
            if (stale == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(stale);
            }
            SpearStabService.attackExited(player);
        }
    }

    /**
     * Issues the single ticket of the active invocation, or null outside permission, for another
     * player or target, for a heavy brawling candidate, or after a ticket was already issued.
     */
    public static Ticket begin(ServerPlayer player, Entity target, ItemStack hand) {
        Invocation invocation = ACTIVE.get();
        if (invocation == null || invocation.player != player || invocation.target != target) {
            return null;
        }
        if (invocation.heavyBrawlingCandidate) {
            return null;
        }
        // A second issue attempt on a brawling invocation invalidates its brawling state.
        if (!invocation.gate.issue()) {
            if (invocation.brawlingCandidate) {
                invocation.brawlingInvalid = true;
            }
            return null;
        }
        // Brawling weapons get a paid quote; the invocation is checked again after paidQuote,
        // since that call may nest a new invocation or invalidate this one.
        if (BrawlingSkillConsumer.reference(hand) != null) {
            invocation.brawlingCandidate = true;
            BrawlingSkillConsumer.PaidQuote quote =
                    BrawlingSkillConsumer.paidQuote(player, target, hand).orElse(null);
            if (quote == null || ACTIVE.get() != invocation || invocation.brawlingInvalid) {
                return null;
            }
            invocation.payment = new Ticket(invocation, hand, quote);
            return invocation.payment;
        }
        // Without a melee skill quote the hand may still be paid for through an admitted combat
        // device quote.
        MeleeSkillConsumer.Quote quote = MeleeSkillConsumer.quote(player, hand).orElse(null);
        if (quote == null) {
            CombatDeviceMeleeScope.Quote device = CombatDeviceMeleeScope.quote(player, hand)
                    .filter(CombatDeviceMeleeScope.Quote::admitted)
                    .orElse(null);
            if (device == null) {
                return null;
            }
            invocation.payment = new Ticket(invocation, hand, device);
            return invocation.payment;
        }
        // A melee quote yields a ticket only when it carries an entity bonus, when the target is a
        // zombie and the hand has a positive weapon source, or when the team scope allows payment.
        if (!quote.hasEntityBonus()
                && !(target instanceof Zombie
                        && AttributeMeleeRules.weaponSource(hand, false) > 0.0)
                && !TeamMeleeDamageScope.allowsPayment(player, target, hand, quote)) {
            return null;
        }
        invocation.payment = new Ticket(invocation, hand, quote);
        return invocation.payment;
    }

    /**
     * Null tickets count as current, since there is nothing to check. Brawling tickets run the
     * local checks before and after samePaidQuote so a change made inside that call is caught;
     * other tickets need the same level, the same main hand stack object in the same slot,
     * unchanged contents and an unchanged quote.
     */
    public static boolean current(Ticket payment) {
        if (payment == null) {
            return true;
        }
        ServerPlayer player = payment.frame.player;
        if (payment.brawling != null) {
            if (!brawlingLocal(payment)) {
                return false;
            }
            return BrawlingSkillConsumer.samePaidQuote(
                            player, payment.frame.target, payment.hand, payment.brawling)
                    && brawlingLocal(payment);
        }
        return player.level() == payment.level
                && player.getMainHandItem() == payment.hand
                && player.getInventory().getSelectedSlot() == payment.slot
                && ItemStack.matches(payment.copy, payment.hand)
                && (payment.quote != null
                        ? MeleeSkillConsumer.sameQuote(player, payment.hand, payment.quote)
                        : CombatDeviceMeleeScope.sameQuote(player, payment.hand, payment.device));
    }

    /**
     * Completes the ticket once the claimed and paid swing costs are known, but only inside the
     * invocation that issued it.
     */
    public static boolean confirm(Ticket payment, float claim, float paid) {
        if (payment == null) {
            return true;
        }
        if (ACTIVE.get() != payment.frame || payment.frame.payment != payment
                || !Float.isFinite(claim) || claim < 0.0F
                || !Float.isFinite(paid) || paid < 0.0F
                || !paidSwing(claim, paid)
                || !current(payment)) {
            return false;
        }
        // Melee and device tickets complete the gate directly.
        if (payment.brawling == null) {
            return payment.frame.gate.complete(payment);
        }
        // Brawling tickets must already be claimed and written with the same amounts, moving the
        // debit to its confirmed phase; if the gate then refuses, the debit is invalidated so the
        // brawling payment cannot be used.
        if (!payment.brawlingDebit.confirm(payment, claim, paid)) {
            return false;
        }
        if (!payment.frame.gate.complete(payment)) {
            payment.brawlingDebit.invalidate();
            return false;
        }
        // The receipt is recorded only after both the debit and the gate have confirmed.
        payment.frame.brawlingReceipt = new BrawlingReceipt(payment, claim, paid);
        return true;
    }

    /**
     * A swing counts as paid when both values are finite and not negative and, for a positive
     * claim, paid covers it: claim 2.5 with paid 2.0 fails, while claim 0 accepts any paid such as
     * 0 or 1.
     */
    static boolean paidSwing(float claim, float paid) {
        return Float.isFinite(claim)
                && claim >= 0.0F
                && Float.isFinite(paid)
                && paid >= 0.0F
                && (claim == 0.0F || paid >= claim);
    }

    /**
     * A ticket is permitted when it completed its gate, is still current, and for brawling also
     * has a confirmed debit and a receipt; close does not clear the completed ticket, so this
     * still holds after permission returns.
     */
    public static boolean permitted(Ticket payment) {
        return payment == null
                || (payment.frame.gate.confirmed(payment)
                        && current(payment)
                        && (payment.brawling == null
                                || (payment.brawlingDebit.confirmed(payment)
                                        && payment.frame.brawlingReceipt != null)));
    }

    /**
     * Heavy brawling invocations are permitted when HeavyAttackService reports a payment for them;
     * otherwise the invocation's ticket decides, and a null invocation is permitted.
     */
    public static boolean permitted(Invocation invocation) {
        if (invocation != null && invocation.heavyBrawlingCandidate) {
            return HeavyAttackService.heavyBrawlingPayment(
                    invocation.player, invocation.target, invocation) != null;
        }
        return invocation == null || permitted(invocation.payment);
    }

    /**
     * False only for a heavy brawling invocation of this player, or for an invalidated brawling
     * attempt on the same target; a player with no active invocation is not restricted.
     */
    public static boolean brawlingAttemptCurrent(ServerPlayer player, Entity target) {
        Invocation invocation = ACTIVE.get();
        if (invocation == null || invocation.player != player) {
            return true;
        }
        if (invocation.heavyBrawlingCandidate) {
            return false;
        }
        return invocation.target != target
                || !invocation.brawlingCandidate
                || !invocation.brawlingInvalid;
    }

    /**
     * Binds a brawling ticket to the moment it was issued: the server thread, the same connection
     * and level, a live online non-spectator player outside instant-build mode, the same game tick
     * and player tick, a target still registered under its UUID, and the same selected slot. An
     * empty copy needs an empty hand; otherwise the hand must be the same stack object with
     * unchanged contents.
     */
    private static boolean brawlingLocal(Ticket payment) {
        ServerPlayer player = payment.frame.player;
        ItemStack hand = player.getMainHandItem();
        return payment.brawling != null
                && !payment.frame.brawlingInvalid
                && payment.brawlingDebit.valid()
                && payment.level.getServer().isSameThread()
                && player.level() == payment.level
                && player.connection == payment.connection
                && player.connection != null
                && player.connection.player == player
                && !player.hasDisconnected()
                && payment.level.getServer().getPlayerList()
                        .getPlayer(player.getUUID()) == player
                && player.isAlive()
                && !player.isRemoved()
                && !player.isSpectator()
                && !player.getAbilities().instabuild
                && payment.level.getGameTime() == payment.tick
                && player.tickCount == payment.playerTick
                && payment.frame.target.level() == payment.level
                && !payment.frame.target.isRemoved()
                && payment.frame.target.isAlive()
                && payment.level.getEntity(payment.frame.target.getUUID())
                        == payment.frame.target
                && player.getInventory().getSelectedSlot() == payment.slot
                && (payment.copy.isEmpty() ? hand.isEmpty() : hand == payment.hand)
                && ItemStack.matches(payment.copy, hand);
    }

    /**
     * First debit step, recording the requested cost; tickets that are not brawling need no debit
     * and pass.
     */
    public static boolean claimBrawlingDebit(ServerPlayer player, Ticket payment, float requested) {
        if (payment == null || payment.brawling == null) {
            return true;
        }
        return ACTIVE.get() == payment.frame
                && payment.frame.player == player
                && payment.frame.payment == payment
                && current(payment)
                && payment.brawlingDebit.claim(payment, requested);
    }

    /**
     * Second debit step: accepts a proof only if it matches the player and ticket and its paid
     * amount equals the requested cost exactly.
     */
    public static boolean writtenBrawlingDebit(
            ServerPlayer player, Ticket payment, StaminaService.SwingDebitProof proof) {
        if (payment == null || payment.brawling == null) {
            return true;
        }
        return proof != null
                && proof.matches(player, payment)
                && ACTIVE.get() == payment.frame
                && payment.frame.player == player
                && payment.frame.payment == payment
                && brawlingLocal(payment)
                && payment.brawlingDebit.written(payment, proof.paid());
    }

    /**
     * Returns the brawling receipt only for a normal, non-heavy attack by this player on this
     * target whose brawling ticket is still permitted.
     */
    static BrawlingReceipt confirmedBrawling(
            ServerPlayer player, Entity target, Invocation invocation) {
        Ticket payment = invocation == null ? null : invocation.payment;
        if (payment == null || payment.brawling == null
                || !invocation.normalAllowed
                || invocation.heavyExecution != null
                || invocation.player != player || invocation.target != target
                || !permitted(payment)) {
            return null;
        }
        return invocation.brawlingReceipt;
    }

    /**
     * A receipt is current while its own invocation still confirms and returns this same receipt
     * object.
     */
    static boolean currentBrawling(
            ServerPlayer player, Entity target, BrawlingReceipt receipt) {
        return receipt != null
                && confirmedBrawling(player, target, receipt.ticket.frame) == receipt;
    }

    /**
     * True when the active invocation belongs to this player and target and holds this exact
     * execution object.
     */
    static boolean ownsExecution(ServerPlayer player, Entity target, Object execution) {
        Invocation invocation = ACTIVE.get();
        return invocation != null
                && invocation.player == player
                && invocation.target == target
                && invocation.heavyExecution == execution;
    }

    /**
     * Holds only after permission allowed the heavy brawling invocation and it holds the same
     * non-null execution.
     */
    static boolean confirmedHeavyBrawlingExecution(
            ServerPlayer player, Entity target, Object execution, Invocation invocation) {
        return invocation != null
                && invocation.heavyBrawlingCandidate
                && invocation.normalAllowed
                && invocation.player == player
                && invocation.target == target
                && execution != null
                && invocation.heavyExecution == execution;
    }

    /**
     * Execution claimed by the invocation, or null when the invocation belongs to another player
     * or target.
     */
    static Object execution(ServerPlayer player, Entity target, Invocation invocation) {
        return invocation == null || invocation.player != player
                || invocation.target != target
                ? null
                : invocation.heavyExecution;
    }

    /**
     * Returns the melee skill quote of a permitted ticket; device and brawling tickets hold no
     * such quote, so they yield null.
     */
    static MeleeSkillConsumer.Quote confirmedQuote(
            ServerPlayer player, Entity target, Invocation invocation) {
        Ticket payment = invocation == null ? null : invocation.payment;
        return payment != null
                && payment.frame == invocation
                && payment.frame.player == player
                && payment.frame.target == target
                && permitted(payment)
                ? payment.quote
                : null;
    }

    /**
     * Device quotes are withheld when the invocation holds a heavy execution.
     */
    static CombatDeviceMeleeScope.Quote confirmedDevice(
            ServerPlayer player, Entity target, Invocation invocation) {
        Ticket payment = invocation == null ? null : invocation.payment;
        return payment != null
                && payment.device != null
                && payment.frame == invocation
                && invocation.heavyExecution == null
                && payment.frame.player == player
                && payment.frame.target == target
                && permitted(payment)
                ? payment.device
                : null;
    }

    /**
     * allowed mirrors the invocation's normalAllowed, and invocation is kept for the later
     * confirmed lookups.
     */
    public record Result(
            boolean allowed,
            Invocation invocation) {
    }

    /**
     * State of one permission call; the heavy fields are fixed at construction from
     * HeavyAttackService, and the rest are filled by begin and confirm while the invocation is
     * active.
     */
    public static final class Invocation {
        private final ServerPlayer player;
        private final Entity target;
        private final Gate gate = new Gate();
        private final Object heavyExecution;
        private final boolean heavyBrawlingCandidate;
        private Ticket payment;
        private BrawlingReceipt brawlingReceipt;
        private boolean brawlingCandidate;
        private boolean brawlingInvalid;
        private boolean normalAllowed;

        private Invocation(ServerPlayer player, Entity target) {
            this.player = player;
            this.target = target;
            this.heavyBrawlingCandidate =
                    HeavyAttackService.heavyBrawlingInvocationCandidate(player);
            // A non-null execution means a heavy attack has claimed this melee invocation.
            this.heavyExecution =
                    HeavyAttackService.claimMeleeInvocation(player, target);
        }
    }

    /**
     * Record that a brawling ticket confirmed with these claimed and paid amounts.
     */
    public static final class BrawlingReceipt {
        private final Ticket ticket;
        private final float requested;
        private final float paid;

        private BrawlingReceipt(Ticket ticket, float requested, float paid) {
            this.ticket = ticket;
            this.requested = requested;
            this.paid = paid;
        }

        public BrawlingSkillConsumer.PaidQuote quote() {
            return ticket.brawling;
        }

        public float requested() {
            return requested;
        }

        public float paid() {
            return paid;
        }
    }

    /**
     * Payment for one invocation, holding the hand stack object, a copy of its contents and the
     * selected slot at issue time, plus exactly one of quote, device or brawling.
     */
    public static final class Ticket {
        private final Invocation frame;
        private final ServerLevel level;
        private final ItemStack hand;
        private final ItemStack copy;
        private final int slot;
        private final MeleeSkillConsumer.Quote quote;
        private final CombatDeviceMeleeScope.Quote device;
        private final BrawlingSkillConsumer.PaidQuote brawling;
        private final BrawlingDebitClaim brawlingDebit;
        private final Object connection;
        private final long tick;
        private final int playerTick;

        private Ticket(Invocation frame, ItemStack hand, MeleeSkillConsumer.Quote quote) {
            this.frame = frame;
            this.level = frame.player.level();
            this.hand = hand;
            this.copy = hand.copy();
            this.slot = frame.player.getInventory().getSelectedSlot();
            this.quote = quote;
            this.device = null;
            this.brawling = null;
            // Melee and device tickets leave the connection and tick fields empty; only brawling
            // tickets are checked against them.
            this.brawlingDebit = null;
            this.connection = null;
            this.tick = 0L;
            this.playerTick = 0;
        }

        private Ticket(
                Invocation frame,
                ItemStack hand,
                CombatDeviceMeleeScope.Quote quote) {
            this.frame = frame;
            this.level = frame.player.level();
            this.hand = hand;
            this.copy = hand.copy();
            this.slot = frame.player.getInventory().getSelectedSlot();
            this.quote = null;
            this.device = quote;
            this.brawling = null;
            this.brawlingDebit = null;
            this.connection = null;
            this.tick = 0L;
            this.playerTick = 0;
        }

        private Ticket(Invocation frame, ItemStack hand, BrawlingSkillConsumer.PaidQuote quote) {
            this.frame = frame;
            this.level = frame.player.level();
            this.hand = hand;
            this.copy = hand.copy();
            this.slot = frame.player.getInventory().getSelectedSlot();
            this.quote = null;
            this.device = null;
            this.brawling = quote;
            // Brawling tickets get their own debit and record the connection and both tick
            // counters, so brawlingLocal rejects them on any later tick or after a reconnect.
            this.brawlingDebit = new BrawlingDebitClaim();
            this.connection = frame.player.connection;
            this.tick = level.getGameTime();
            this.playerTick = frame.player.tickCount;
        }

        /**
         * Brawling and melee quotes may change the vanilla cost; device tickets pay the vanilla
         * cost unchanged.
         */
        public float cost(float vanillaCost) {
            return brawling != null
                    ? brawling.cost(vanillaCost)
                    : quote == null
                            ? vanillaCost
                            : quote.cost(vanillaCost, false);
        }

        public boolean brawling() {
            return brawling != null;
        }

        MeleeSkillConsumer.Quote quote() {
            return quote;
        }
    }

    /**
     * Allows one issue, then one completion of an issued payment, both only before close; close is
     * permanent.
     */
    static final class Gate {
        private boolean issued;
        private boolean closed;
        private Object completed;

        boolean issue() {
            if (issued || closed) {
                return false;
            }
            issued = true;
            return true;
        }

        boolean complete(Object payment) {
            if (!issued || closed || completed != null || payment == null) {
                return false;
            }
            completed = payment;
            return true;
        }

        /**
         * Compares by identity, so only the completed ticket itself is confirmed.
         */
        boolean confirmed(Object payment) {
            return payment != null && completed == payment;
        }

        void close() {
            closed = true;
        }
    }

    /**
     * Debit phases: 0 fresh, 1 claimed, 2 written, 3 confirmed, and -1 after invalidate, which no
     * step can leave, since each step needs one exact earlier phase.
     */
    static final class BrawlingDebitClaim {
        private Object owner;
        private float requested;
        private float paid;
        private int phase;

        boolean claim(Object payment, float requestedCost) {
            if (phase != 0 || payment == null || !Float.isFinite(requestedCost)
                    || requestedCost < 0.0F) {
                return false;
            }
            owner = payment;
            requested = requestedCost;
            phase = 1;
            return true;
        }

        /**
         * Paid must equal the requested cost exactly: requested 1.0 with paid 1.5 fails here even
         * though paidSwing would accept it.
         */
        boolean written(Object payment, float paidCost) {
            if (phase != 1 || owner != payment || !paidSwing(requested, paidCost)
                    || paidCost != requested) {
                return false;
            }
            paid = paidCost;
            phase = 2;
            return true;
        }

        /**
         * Confirm must repeat the same amounts recorded by claim and written.
         */
        boolean confirm(Object payment, float requestedCost, float paidCost) {
            if (phase != 2 || owner != payment || requested != requestedCost
                    || paid != paidCost || !paidSwing(requestedCost, paidCost)) {
                return false;
            }
            phase = 3;
            return true;
        }

        boolean confirmed(Object payment) {
            return phase == 3 && owner == payment;
        }

        boolean valid() {
            return phase >= 0;
        }

        void invalidate() {
            phase = -1;
        }
    }
}
