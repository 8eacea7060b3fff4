/*
 * Tracks one normal melee hit on the server thread through a chain of static hooks that share one
 * thread-local active capture. capture snapshots the player, target, weapon stack, positions,
 * health and tick, and bindWeapon then records the confirmed melee context and scaling inputs,
 * with itemBonus and critical adding modifiers. primary makes the capture active around the
 * primary damage call, and dispatch, livingEntry and incoming keep it active only along the path
 * its MeleePrimaryDispatch expects. appendSkill finally raises the event amount by team rank. Any
 * nesting, mismatch or staleness clears or invalidates the capture, so no bonus is added, and
 * every hook restores the previous active value in a finally block.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.armor.TeamBackingResistanceService;

import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Keeps one normal-melee server transaction together. It captures the exact target and weapon
 * state; moves, death/removal, level, tick or stack changes make the capture stale.
 */
public final class TeamMeleeDamageScope {
    /**
     * Set only while primary's callback and the hooks nested in it run on this thread; an empty
     * value means no team bonus can apply.
     */
    private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();
    /** Per-class cache of whether hurtServer is declared by LivingEntity or Zombie. */
    private static final NativeEntry NATIVE_ENTRY = new NativeEntry();

    private TeamMeleeDamageScope() {
    }

    /**
     * Every ineligible case returns null rather than throwing. The final current check runs once
     * over the freshly built snapshot, so a capture is never returned already stale.
     */
    public static Capture capture(ServerPlayer player, Entity target) {
        if (!(target instanceof LivingEntity living) || !eligible(player)
            || !NATIVE_ENTRY.get(living.getClass()) || !living.isAlive() || living.isRemoved()
            || living.level() != player.level()) return null;
        ItemStack hand = player.getMainHandItem();
        // Exactly one item keeps the identity and ItemStack.matches comparisons in current about a
        // single weapon.
        if (hand.isEmpty() || hand.getCount() != 1) return null;
        MeleeReference reference = MeleeReferences.forStack(hand).orElse(null);
        if (MeleeSkillRules.role(reference).isEmpty()) return null;
        Capture capture = new Capture(player, living, reference);
        return current(capture) ? capture : null;
    }

    /**
     * Payment needs ordinary melee, the very same hand stack instance and reference as the quote,
     * and a team rank of at least 2 read while the fresh capture stays current.
     */
    static boolean allowsPayment(ServerPlayer player, Entity target, ItemStack hand,
                                 MeleeSkillConsumer.Quote quote) {
        if (!HeavyAttackService.ordinaryMeleeExecution(player)) return false;
        Capture capture = capture(player, target);
        return capture != null && capture.hand == hand && capture.reference == quote.reference()
            && TeamMeleeRead.rank(quote.snapshot(), () -> TeamBackingResistanceService.read(player), () -> current(capture)) >= 2;
    }

    /**
     * The same-thread check matters because ACTIVE and the capture's mutable fields are confined
     * to the server thread. The player-list lookup must return this exact object, so a player
     * object that was replaced in the list fails.
     */
    private static boolean eligible(ServerPlayer player) {
        ServerLevel level = player.level();
        return level.getServer().isSameThread() && player.isAlive() && !player.isRemoved()
            && !player.hasDisconnected() && !player.isSpectator() && !player.hasInfiniteMaterials()
            && !player.isAutoSpinAttack()
            && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /** Checks that nothing captured has changed since the capture was taken. */
    private static boolean current(Capture capture) {
        // All comparisons use identity or exact numeric equality, so any movement, heal, hit or
        // tick advance makes the capture stale. For example, target health going from 20.0 to 19.5
        // before the bonus is read returns false.
        if (capture.invalid || !eligible(capture.player) || capture.player.level() != capture.level
            || HeavyAttackService.meleeExecutionIdentity(capture.player) != capture.executionIdentity
            || capture.player.connection != capture.connection
            || capture.connection == null || capture.connection.player != capture.player
            || capture.level.getGameTime() != capture.tick || capture.target.level() != capture.level
            || !capture.target.isAlive() || capture.target.isRemoved()
            || capture.level.getEntity(capture.target.getId()) != capture.target
            || capture.player.getMainHandItem() != capture.hand || capture.hand.getCount() != 1
            || capture.player.getInventory().getSelectedSlot() != capture.slot
            || !ItemStack.matches(capture.copy, capture.hand)
            || capture.player.getX() != capture.px || capture.player.getY() != capture.py
            || capture.player.getZ() != capture.pz || capture.target.getX() != capture.tx
            || capture.target.getY() != capture.ty || capture.target.getZ() != capture.tz
            || capture.target.getHealth() != capture.health
            || capture.target.getAbsorptionAmount() != capture.absorption) return false;
        return true;
    }

    /**
     * Binds the melee context once, on the first weapon observation, if the source is the
     * player's own attack with the captured stack.
     */
    public static void bindWeapon(Capture capture, ItemStack weapon, DamageSource source,
                                  float nativeScaledBase, float scale,
                                  NormalMeleePaymentScope.Invocation invocation) {
        // weaponObserved is set before any check, so only the first observation can bind; later
        // calls are ignored even when they would match.
        if (capture == null || capture.weaponObserved) return;
        capture.weaponObserved = true;
        if (weapon != capture.hand || !current(capture)
            || !source.is(DamageTypes.PLAYER_ATTACK) || source.getEntity() != capture.player
            || source.getDirectEntity() != capture.player) return;
        HeavyAttackService.MeleeContext context = confirmed(capture, invocation);
        // current is checked again because reading the context runs other code that may have
        // changed the captured state.
        if (context == null || context.quote().reference() != capture.reference || !current(capture)) return;
        capture.weaponBound = true;
        capture.context = context;
        capture.invocation = invocation;
        capture.source = source;
        capture.nativeScaledBase = nativeScaledBase;
        // Until these are set, scale and nativeScaledBase keep their NaN defaults.
        capture.scale = scale;
    }

    /** Re-reads the melee context; null if it no longer matches the capture or the read fails. */
    private static HeavyAttackService.MeleeContext confirmed(Capture capture,
                                                             NormalMeleePaymentScope.Invocation invocation) {
        // A failing context read only drops the bonus; it does not abort the attack.
        try {
            HeavyAttackService.MeleeContext context = HeavyAttackService.meleeContext(capture.player, capture.target, invocation);
            return context != null && context.execution() == capture.executionIdentity
                && HeavyAttackService.sameMeleeContext(capture.player, capture.target, context)
                && current(capture) ? context : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static void itemBonus(Capture capture, float itemBonus) {
        if (capture != null) capture.itemBonus = itemBonus;
    }

    public static void critical(Capture capture, float multiplier) {
        // critical stays 1 when never called, which leaves the basis unscaled.
        if (capture != null) capture.critical = multiplier;
    }

    /**
     * Runs the primary damage with this capture active if it is its first, bound and still current
     * use; a nested call invalidates the outer capture.
     */
    public static boolean primary(Capture capture, Entity target, DamageSource source, float amount,
                                  float magicAttack, BooleanSupplier apply) {
        Capture outer = ACTIVE.get();
        // A primary call while another is active means re-entrant damage. The outer capture is
        // invalidated for good, so its bonus is dropped.
        if (outer != null) outer.invalid = true;
        // used makes a capture pay for at most one primary damage. amount must be finite and
        // positive; for example, 0 or NaN leaves the capture inactive.
        boolean bind = outer == null && capture != null && !capture.used && capture.weaponBound
            && current(capture) && capture.target == target && capture.source == source
            && Float.isFinite(amount) && amount > 0.0f;
        if (bind) {
            capture.used = true;
            capture.primaryAmount = amount;
            capture.magicAttack = magicAttack;
            // The binding records the expected target, source and amount that the later hooks
            // compare against.
            capture.binding = new MeleePrimaryDispatch(target, source, amount);
        }
        set(bind ? capture : null);
        try {
            // The finally block restores the outer value even when apply throws.
            return apply.getAsBoolean();
        } finally {
            set(outer);
        }
    }

    static boolean dispatch(Entity target, DamageSource source, float amount,
                            boolean applyPreviousImmunity, BooleanSupplier apply) {
        Capture capture = ACTIVE.get();
        // The capture stays active only for a dispatch the binding accepts. It is restored
        // afterwards so that sibling hooks under the same primary still see it.
        boolean bind = capture != null && capture.binding != null
            && capture.binding.dispatch(target, source, amount, applyPreviousImmunity);
        set(bind ? capture : null);
        try {
            return apply.getAsBoolean();
        } finally {
            if (bind) capture.binding.finishDispatch();
            set(capture);
        }
    }

    /** Keeps the capture active only for the living entry the binding expects; otherwise invalidates it. */
    public static boolean livingEntry(LivingEntity target, DamageSource source, float amount,
                                      BooleanSupplier apply) {
        Capture capture = ACTIVE.get();
        // An active capture always has a binding, because ACTIVE only ever holds captures that
        // primary activated with one.
        boolean bind = capture != null && current(capture) && capture.binding.enter(target, source, amount);
        // A wrong living entry invalidates the capture permanently, not just for this call.
        if (capture != null && !bind) capture.invalid = true;
        set(bind ? capture : null);
        try {
            return apply.getAsBoolean();
        } finally {
            set(capture);
        }
    }

    /** Binds the damage container to the active capture while the incoming damage runs. */
    public static boolean incoming(LivingEntity target, DamageContainer container,
                                   BooleanSupplier apply) {
        Capture capture = ACTIVE.get();
        // Leaves ACTIVE unchanged and only ties the container to the binding, undoing that with
        // leaveContainer afterwards.
        boolean bind = capture != null && capture.binding.bind(target, container.getSource(),
            container.getOriginalDamage(), container);
        try {
            return apply.getAsBoolean();
        } finally {
            if (bind) capture.binding.leaveContainer();
        }
    }

    /** Adds the team melee bonus when the capture is still valid and the team rank is at least 2. */
    static void appendSkill(LivingIncomingDamageEvent event) {
        Capture capture = ACTIVE.get();
        // claim must match the container that incoming bound, and a canceled, non-finite or
        // non-positive amount is left alone.
        if (capture == null || !capture.binding.claim(event.getEntity(), event.getSource(),
            event.getContainer()) || event.isCanceled() || !Float.isFinite(event.getAmount())
            || !(event.getAmount() > 0.0f) || !current(capture)) return;
        HeavyAttackService.MeleeContext context = confirmed(capture, capture.invocation);
        // The re-read context must equal the one stored by bindWeapon, or the bonus is skipped.
        if (context == null || !context.equals(capture.context) || !current(capture)) return;
        float before = event.getAmount();
        // The validity check also compares the exact bits of the amount, so another listener
        // changing it during the read yields rank 0.
        int rank = TeamMeleeRead.rank(context.quote().snapshot(), () -> TeamBackingResistanceService.read(capture.player),
            () -> current(capture) && !event.isCanceled()
                && Float.floatToIntBits(event.getAmount()) == Float.floatToIntBits(before));
        if (rank < 2) return;
        // For example, before 10, a basis of 8 and a power ratio of 1 at rank 3 give 10 + min(10,
        // 8) × 0.2 = 11.6. Rank only gates the bonus here; it does not scale it.
        event.setAmount(TeamMeleeRules.append(before, BrawlingSkillMath.ownNormalBasis(capture.referenceMc, capture.scale,
            capture.nativeScaledBase, capture.itemBonus, capture.critical, capture.magicAttack, capture.primaryAmount),
            rank, context.powerRatio()));
    }

    private static void set(Capture capture) {
        // Removing the entry rather than storing null leaves no thread-local entry behind.
        if (capture == null) ACTIVE.remove();
        else ACTIVE.set(capture);
    }

    /**
     * Results are cached per class by ClassValue. getMethod finds the public hurtServer, including
     * inherited ones, so a declaring class of LivingEntity or Zombie means no subclass overrides
     * it. A reflection failure excludes the class.
     */
    private static final class NativeEntry extends ClassValue<Boolean> {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                Class<?> declarer = type.getMethod("hurtServer", ServerLevel.class, DamageSource.class, float.class)
                    .getDeclaringClass();
                return declarer == LivingEntity.class || declarer == Zombie.class;
            } catch (SecurityException | ReflectiveOperationException ignored) {
                return false;
            }
        }
    }

    /**
     * Final fields are the snapshot that current compares against. The mutable fields are filled
     * in later by bindWeapon, itemBonus, critical and primary, and read by appendSkill.
     */
    public static final class Capture {
        final ServerPlayer player;
        final LivingEntity target;
        final ServerLevel level;
        final ServerGamePacketListenerImpl connection;
        final ItemStack hand;
        final ItemStack copy;
        final MeleeReference reference;
        /**
         * Compared by reference in current and confirmed.
         */
        final Object executionIdentity;
        final int slot;
        final long tick;
        final double px;
        final double py;
        final double pz;
        final double tx;
        final double ty;
        final double tz;
        final double referenceMc;
        final float health;
        final float absorption;
        DamageSource source;
        HeavyAttackService.MeleeContext context;
        NormalMeleePaymentScope.Invocation invocation;
        MeleePrimaryDispatch binding;
        /**
         * NaN marks an input that was never supplied.
         */
        float scale = Float.NaN;
        float nativeScaledBase = Float.NaN;
        float itemBonus = Float.NaN;
        float critical = 1f;
        float primaryAmount;
        float magicAttack;
        boolean weaponObserved;
        boolean weaponBound;
        boolean used;
        boolean invalid;

        Capture(ServerPlayer player, LivingEntity target, MeleeReference reference) {
            this.player = player;
            this.target = target;
            this.reference = reference;
            executionIdentity = HeavyAttackService.meleeExecutionIdentity(player);
            level = player.level();
            connection = player.connection;
            tick = level.getGameTime();
            hand = player.getMainHandItem();
            // The copy detects in-place changes to the same stack instance, which an identity
            // comparison alone misses.
            copy = hand.copy();
            slot = player.getInventory().getSelectedSlot();
            px = player.getX();
            py = player.getY();
            pz = player.getZ();
            tx = target.getX();
            ty = target.getY();
            tz = target.getZ();
            health = target.getHealth();
            absorption = target.getAbsorptionAmount();
            // The reference's entityDamage for the arguments 1.0 and false, used as the first
            // input to the basis in appendSkill.
            referenceMc = reference.entityDamage(1.0, false);
        }
    }
}
