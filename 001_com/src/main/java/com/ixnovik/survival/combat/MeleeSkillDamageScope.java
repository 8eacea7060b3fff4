/*
 * Carries one player's melee strike from the moment its damage is set up to the point the
 * incoming-damage event is adjusted, adding skill, execution and weapon-role bonuses. capture
 * snapshots the player, held stack, selected slot, melee context and sprint state. primary then
 * places that snapshot in a thread-local slot while the strike is dispatched. The nested dispatch
 * chain, livingEntry, dispatchMelee and incoming keep or clear it through its MeleePrimaryDispatch
 * binding, and appendSkill reads it from the damage event. Each scope puts back the slot value it
 * found in a finally block, so nested or failing calls leave the thread as they found it.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.ZombieHeadLossApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import java.util.Objects;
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
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class MeleeSkillDamageScope {
    /**
     * Capture of the primary strike running on this thread, or absent. It is set only inside
     * primary and the narrowing hooks below, and each of them restores what it found.
     */
    private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();
    private MeleeSkillDamageScope() {}

    /**
     * Returns null unless the damage is a plain player attack, dealt directly by this player with
     * the stack in its main hand, against a living target, and not during an auto spin attack.
     * When no heavy-attack melee context exists, the combat-device path builds the capture
     * instead. Otherwise a capture is kept only if the quote carries an entity bonus, the strike
     * is an execution, or the target is a Zombie hit by a weapon whose weapon source is positive.
     */
    public static Capture capture(ServerPlayer player, Entity target, DamageSource source,
                                  ItemStack pickup, float nativeScaledBase, float scale,
                                  NormalMeleePaymentScope.Invocation invocation) {
        if (player.isAutoSpinAttack() || !(target instanceof LivingEntity)
                || !source.is(DamageTypes.PLAYER_ATTACK) || source.getEntity() != player
                || source.getDirectEntity() != player || pickup != player.getMainHandItem()) return null;
        // Sprint state is read before meleeContext and again after it. The stored flag is true
        // only when both reads agree and the level, connection and game tick are unchanged.
        ServerLevel sprintLevel = player.level();
        ServerGamePacketListenerImpl sprintConnection = player.connection;
        long sprintTick = sprintLevel.getGameTime();
        boolean sprintBefore = runningForSpear(player);
        HeavyAttackService.MeleeContext context = HeavyAttackService.meleeContext(player, target, invocation);
        if (context == null) return CombatDeviceMeleeScope.capture(player, target, source, pickup,
                nativeScaledBase, scale, invocation);
        if (!context.quote().hasEntityBonus() && context.execution() == null
                && (!(target instanceof Zombie) || !(AttributeMeleeRules.weaponSource(pickup, false) > 0.0))) return null;
        // Stacks with no resolved tier use a multiplier of 1.0, and entityReferenceDamage ignores
        // the multiplier for tool, baton and wrench roles.
        double tierBonus = TieredToolSystem.resolve(pickup)
                .map(resolved -> resolved.tier().entityDamageMultiplier()).orElse(1.0);
        return new Capture(player, target, source, pickup, context, MeleeSkillRules
                .entityReferenceDamage(context.quote().reference(), tierBonus), scale, nativeScaledBase,
                sprintLevel, sprintConnection, sprintTick, sprintBefore
                        && player.level() == sprintLevel && player.connection == sprintConnection
                        && sprintLevel.getGameTime() == sprintTick && runningForSpear(player));
    }

    /**
     * False for a player who is disconnected, dead, removed, in creative or spectator mode, or
     * read off the server thread, or who is no longer the player-list entry for its UUID.
     * Otherwise the movement rule decides from sprinting, riding, fluid state and the last known
     * horizontal movement.
     */
    private static boolean runningForSpear(ServerPlayer player) {
        if (player.hasDisconnected() || !player.isAlive() || player.isRemoved()
                || player.isCreative() || player.isSpectator()
                || !player.level().getServer().isSameThread()
                || player.level().getServer().getPlayerList().getPlayer(player.getUUID()) != player)
            return false;
        Vec3 movement = player.getKnownMovement();
        return MeleeSkillRules.runningSpearMovement(player.isSprinting(), player.isPassenger(),
                player.isInWater() || player.isSwimming(), player.isInLava(),
                movement.x, movement.z);
    }

    /**
     * The flag recorded at capture still counts only within the same game tick, level and
     * connection, and only while the player is still running.
     */
    private static boolean runningSpearStillCurrent(Capture capture) {
        return capture.runningBeforeReaders
                && capture.player.level() == capture.sprintLevel
                && capture.player.connection == capture.sprintConnection
                && capture.sprintLevel.getGameTime() == capture.sprintTick
                && runningForSpear(capture.player);
    }

    /**
     * These setters accept a null capture, so callers need not check whether capture produced one.
     */
    public static void itemBonus(Capture capture, float bonus) {
        if (capture != null) capture.itemBonus = bonus;
    }

    public static void critical(Capture capture, float multiplier) {
        if (capture != null) capture.critical = multiplier;
    }

    /**
     * A capture stays valid only while the player is present in the target's level and holds the
     * very same stack instance in the same selected slot. That stack must still match the copy
     * taken at capture time, and the device quote or heavy-attack context must still apply.
     * Swapping or altering the held item between capture and damage therefore voids it.
     */
    private static boolean current(Capture capture) {
        return !capture.player.isRemoved() && capture.player.level() == capture.target.level()
                && capture.player.getMainHandItem() == capture.hand
                && capture.player.getInventory().getSelectedSlot() == capture.slot
                && ItemStack.matches(capture.copy, capture.hand)
                && (capture.device != null ? CombatDeviceMeleeScope.current(capture)
                : HeavyAttackService.sameMeleeContext(capture.player, capture.target, capture.context));
    }

    /**
     * Same as the full form, with no brawling capture.
     */
    public static boolean primary(ServerPlayer player, Capture capture, Entity target,
                                  DamageSource source, float amount, float magicBonus,
                                  NormalMeleePaymentScope.Invocation invocation,
                                  BooleanSupplier dispatch) {
        return primary(player, capture, null, target, source, amount, magicBonus, invocation,
                dispatch);
    }

    public static boolean primary(ServerPlayer player, Capture capture,
                                  BrawlingDamageScope.Capture brawlingCapture, Entity target,
                                  DamageSource source, float amount, float magicBonus,
                                  NormalMeleePaymentScope.Invocation invocation,
                                  BooleanSupplier dispatch) {
        // A stale capture vetoes the whole strike: this returns false without dispatching, rather
        // than merely dropping the bonus.
        if (!NormalMeleePaymentScope.permitted(invocation)
                || !HeavyAttackService.meleeStrikePermitted(player, target, invocation)
                || capture != null && !current(capture)) return false;
        Capture previous = ACTIVE.get();
        // The capture is installed only for the exact target and DamageSource object it was built
        // for, and only with a finite positive amount. Otherwise the slot is cleared for this
        // dispatch, while the strike itself still goes ahead.
        Capture installed = capture != null && capture.target == target
                && capture.source == source && Float.isFinite(amount) && amount > 0.0F
                && current(capture) ? capture : null;
        if (installed != null) {
            // The primary amount and magic bonus feed ownNormalBasis in appendSkill. A fresh
            // binding per call ties the later hooks to this target, source and amount.
            installed.primaryAmount = amount;
            installed.magicBoost = magicBonus;
            installed.binding = new MeleePrimaryDispatch(target, source, amount);
        }
        // The head-loss capture comes from the installed capture. Only when no melee capture was
        // passed does it come from a brawling capture for the same player, target and source.
        PowerHeadLossScope.Capture powerHead = installed != null ? installed.headLoss
                : capture == null && brawlingCapture != null && brawlingCapture.player == player
                && brawlingCapture.target == target && brawlingCapture.source == source
                ? brawlingCapture.headLoss : null;
        ACTIVE.set(installed);
        try {
            return PowerHeadLossScope.primary(powerHead, target, source, amount, dispatch);
        } finally {
            restore(previous);
        }
    }

    public static boolean dispatch(Entity target, DamageSource source, float amount,
                                   BooleanSupplier delegate) {
        // safeOpening is computed once from the target's class name and burning state, and every
        // layer receives the same value.
        boolean safeOpening = UnseenOpeningRules.safePrimaryEntry(target.getClass().getName(),
                target.isOnFire());
        // Each scope wraps the next as a supplier. CombatRecoveryScope runs outermost and
        // dispatchMelee, then the supplied delegate, runs innermost, so reordering changes which
        // scope sees the damage first.
        return CombatRecoveryScope.dispatch(target, source, amount, safeOpening,
                () -> BrawlingDamageScope.dispatch(target, source, amount, safeOpening,
                () -> UnseenOpeningScope.dispatch(target, source, amount, safeOpening,
                () -> SweepingBlowScope.dispatch(target, source, amount, safeOpening,
                () -> TeamMeleeDamageScope.dispatch(target, source, amount, safeOpening,
                () -> PowerHeadLossScope.dispatch(target, source, amount, safeOpening,
                () -> ThemedMeleeScope.dispatch(target, source, amount, safeOpening,
                        () -> dispatchMelee(target, source, amount, safeOpening,
                                delegate))))))));
    }

    public static boolean livingEntry(LivingEntity target, DamageSource source, float amount,
                                      BooleanSupplier delegate) {
        // The capture stays visible to the delegate only if the binding accepts this living entry.
        // Otherwise the slot is emptied for the call, and the original value comes back
        // afterwards.
        Capture capture = ACTIVE.get();
        boolean service = capture != null && capture.binding != null
                && capture.binding.enter(target, source, amount);
        ACTIVE.set(service ? capture : null);
        try {
            return delegate.getAsBoolean();
        } finally {
            restore(capture);
        }
    }

    private static boolean dispatchMelee(Entity target, DamageSource source, float amount,
                                         boolean safeOpening, BooleanSupplier delegate) {
        Capture capture = ACTIVE.get();
        // finishDispatch runs only when the binding accepted the dispatch, and it runs even if the
        // delegate throws.
        boolean service = capture != null && capture.binding != null
                && capture.binding.dispatch(target, source, amount, safeOpening);
        ACTIVE.set(service ? capture : null);
        try {
            return PracticalBatonScope.dispatch(target, source, amount, delegate);
        } finally {
            if (service) capture.binding.finishDispatch();
            restore(capture);
        }
    }

    public static boolean incoming(LivingEntity target, DamageContainer container,
                                   BooleanSupplier delegate) {
        Capture capture = ACTIVE.get();
        // Unlike the other hooks, this leaves the slot unchanged. It binds the container with its
        // original damage for claim in appendSkill, and leaveContainer undoes that binding after
        // the delegate returns.
        boolean service = capture != null && capture.binding != null
                && capture.binding.bind(target, container.getSource(),
                container.getOriginalDamage(), container);
        try {
            return delegate.getAsBoolean();
        } finally {
            if (service) capture.binding.leaveContainer();
        }
    }

    /**
     * Acts only on an event that the active binding claims for its entity, source and container,
     * that is not cancelled, and that carries a finite positive amount.
     */
    static void appendSkill(LivingIncomingDamageEvent event) {
        Capture capture = ACTIVE.get();
        if (capture == null || capture.binding == null
                || !capture.binding.claim(event.getEntity(), event.getSource(),
                event.getContainer()) || event.isCanceled()
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) return;
        // Device captures take their bonus from CombatDeviceMeleeScope, and a stale device capture
        // cancels the event.
        if (capture.device != null) {
            float initial = event.getAmount();
            if (!current(capture)) event.setCanceled(true);
            else CombatDeviceMeleeScope.append(capture, event, initial);
            return;
        }
        float beforeAppend = event.getAmount();
        var reference = capture.context.quote().reference();
        // Stun state is observed only for firm-swing weapons with a rank above zero. It is taken
        // before the validity check and tested later, when the club bonus is added.
        ClubStunTarget.Observation stun = MeleeSkillRules.role(reference).orElse(null)
                == CharacterSkillRanks.Role.FIRM_SWING && capture.context.quote().rank() > 0
                ? ClubStunTarget.capture(capture.target) : null;
        if (!current(capture)) { event.setCanceled(true); return; }
        // Compares bit patterns with the amount read at the start. If anything cancelled the event
        // or changed its amount during the calls above, the bonus is skipped instead of being
        // stacked on a changed value.
        if (event.isCanceled() || Float.floatToIntBits(event.getAmount())
                != Float.floatToIntBits(beforeAppend)) return;
        // mcBase uses the tier-scaled reference damage together with the item bonus, critical
        // multiplier, magic bonus and primary amount recorded for this strike.
        double mcBase = BrawlingSkillMath.ownNormalBasis(capture.referenceMc, capture.scale,
                capture.nativeScaledBase, capture.itemBonus, capture.critical,
                capture.magicBoost, capture.primaryAmount);
        float base = event.getAmount();
        // Executions scale the event amount by the power ratio, capped at 2048. For example, 40 at
        // a ratio of 1.5 gives 60.
        if (capture.context.execution() != null)
            base = Math.min(2048.0F, base * (float) capture.context.powerRatio());
        float amount = capture.context.quote().append(base, mcBase, capture.context.powerRatio());
        boolean stunned = ClubStunTarget.current(stun);
        ZombieHeadLossApi.Ticket head = AttributeMeleeScope.observeHead(capture);
        // When the attribute rules consulted the capture while observing the head, validity is
        // checked again, and a stale capture cancels the event.
        if (AttributeMeleeScope.consults(capture) && !current(capture)) {
            event.setCanceled(true); return;
        }
        if (event.isCanceled() || Float.floatToIntBits(event.getAmount())
                != Float.floatToIntBits(beforeAppend)) return;
        // The head and field-foresight basis uses the reference damage with a multiplier of 1.0,
        // so weapon tier does not enlarge it, unlike mcBase.
        var headReference = capture.context.quote().reference().entityDamage(1.0, false);
        double headBase = BrawlingSkillMath.ownNormalBasis(headReference, capture.scale,
                capture.nativeScaledBase, capture.itemBonus, capture.critical,
                capture.magicBoost, capture.primaryAmount);
        // Field foresight is added first, then the stunned-club bonus, and then the headshot step
        // sets the final amount. Each rule returns its input unchanged when its conditions fail.
        amount = MeleeSkillRules.appendFieldForesight(amount, headBase,
                capture.context.quote().snapshot()
                        .rank(CharacterSkillRanks.Role.FIELD_FORESIGHT),
                capture.context.powerRatio(), capture.context.quote().reference(),
                capture.context.execution() != null, runningSpearStillCurrent(capture));
        amount = MeleeSkillRules.appendStunnedClub(amount, mcBase,
                capture.context.quote().rank(), capture.context.powerRatio(),
                capture.context.quote().reference(), stunned);
        event.setAmount(AttributeMeleeScope.appendHeadshot(capture, head, amount, headBase));
    }

    private static void restore(Capture capture) {
        // A null value removes the entry instead of storing null.
        if (capture == null) ACTIVE.remove();
        else ACTIVE.set(capture);
    }

    /**
     * Per-strike snapshot in which only itemBonus, critical, primaryAmount, magicBoost and binding
     * change after construction. Exactly one of context and device is non-null, and that choice
     * selects the path in current and appendSkill.
     */
    public static final class Capture {
        final ServerPlayer player;
        final Entity target;
        final DamageSource source;
        /**
         * hand is compared by identity and copy by contents, so both replacing the held stack and
         * changing it are detected.
         */
        final ItemStack hand;
        final ItemStack copy;
        final int slot;
        final ServerLevel sprintLevel;
        final Object sprintConnection;
        final long sprintTick;
        final boolean runningBeforeReaders;
        final HeavyAttackService.MeleeContext context;
        final PowerHeadLossScope.Capture headLoss;
        final double referenceMc;
        final float scale, nativeScaledBase;
        /**
         * NaN until itemBonus is called. critical stays 1.0 unless critical is called.
         */
        float itemBonus = Float.NaN;
        float critical = 1.0F, primaryAmount, magicBoost;
        final CombatDeviceMeleeScope.Quote device;
        MeleePrimaryDispatch binding;

        Capture(ServerPlayer player, Entity target, DamageSource source, ItemStack hand,
                HeavyAttackService.MeleeContext context, double referenceMc, float scale,
                float nativeScaledBase, ServerLevel sprintLevel, Object sprintConnection,
                long sprintTick, boolean runningBeforeReaders) {
            this.player = player; this.target = target; this.source = source; this.hand = hand;
            this.copy = hand.copy();
            this.slot = player.getInventory().getSelectedSlot();
            this.context = context;
            // The head-loss capture is taken at construction from the same context.
            this.headLoss = PowerHeadLossScope.capture(player, target, source, hand,
                    context);
            this.referenceMc = referenceMc;
            this.scale = scale; this.nativeScaledBase = nativeScaledBase;
            this.sprintLevel = sprintLevel; this.sprintConnection = sprintConnection;
            this.sprintTick = sprintTick;
            this.runningBeforeReaders = runningBeforeReaders;
            device = null;
        }

        /**
         * Device captures carry no heavy context, head-loss capture or sprint snapshot, and the
         * device quote must be non-null.
         */
        Capture(ServerPlayer player, Entity target, DamageSource source, ItemStack hand,
                CombatDeviceMeleeScope.Quote device, double referenceMc, float scale,
                float nativeScaledBase) {
            this.player = player; this.target = target; this.source = source; this.hand = hand;
            this.copy = hand.copy();
            this.slot = player.getInventory().getSelectedSlot();
            context = null; headLoss = null;
            this.referenceMc = referenceMc;
            this.scale = scale; this.nativeScaledBase = nativeScaledBase;
            sprintLevel = null; sprintConnection = null; sprintTick = 0L;
            runningBeforeReaders = false;
            this.device = Objects.requireNonNull(device);
        }
    }
}
