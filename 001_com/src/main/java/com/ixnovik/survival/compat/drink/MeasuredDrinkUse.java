/*
 * Hooks around a player finishing an item use, kept on per-thread state so later hooks can see
 * what earlier ones recorded. open pushes a Scope and, for an eligible drink in a server player's
 * hand, snapshots the use into a Capture. beforeConsume and afterConsume bracket the stack shrink.
 * dispatch wraps the consume effects, reads progression data and records it as the claim's
 * authority. procedure wraps the inner effect step and enters the claim, and effect stretches a
 * native speed or haste dose by the player's rank tier. The calls must come in that order on one
 * thread inside one tick; a step out of order, or a change found by current, invalidates the
 * claim.
 */
package com.ixnovik.survival.compat.drink;

import com.ixnovik.survival.combat.CombatRecoveryRules;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

public final class MeasuredDrinkUse {
    /**
     * Innermost open Scope on this thread; each Scope links to the one it replaced, so the scopes
     * form a stack.
     */
    private static final ThreadLocal<Scope> USE = new ThreadLocal<Scope>();
    /**
     * Capture claimed by the running dispatch, left here for procedure to pick up.
     */
    private static final ThreadLocal<Capture> DISPATCH = new ThreadLocal<Capture>();
    private static final ThreadLocal<Procedure> PROCEDURE = new ThreadLocal<Procedure>();

    private MeasuredDrinkUse() {
    }

    public static Scope open(ItemStack itemStack, Level level, LivingEntity livingEntity) {
        Scope scope = USE.get();
        // Opening a nested use invalidates the outer capture, so an outer drink cannot be boosted
        // after an inner use begins.
        if (scope != null && scope.capture != null) scope.capture.claim.invalidate();
        scope = new Scope(scope);
        USE.set(scope);
        try {
            // Only the outermost scope opened for a server player can hold a capture.
            if (scope.previous != null || !(livingEntity instanceof ServerPlayer)) return scope;
            ServerPlayer serverPlayer = (ServerPlayer)livingEntity;
            if (serverPlayer.level() != level || itemStack.isEmpty()) return scope;
            if (!"b7_gear:energy_drink".equals(BuiltInRegistries.ITEM.getKey(itemStack.getItem()).toString())) return scope;
            Consumable consumable = itemStack.get(DataComponents.CONSUMABLE);
            // The item must take time to use, have no consume effects of its own and leave no
            // remainder item.
            if (consumable == null || consumable.consumeTicks() <= 0 || !consumable.onConsumeEffects().isEmpty() || itemStack.has(DataComponents.USE_REMAINDER)) return scope;
            Capture capture = new Capture(scope, serverPlayer, itemStack);
            if (!MeasuredDrinkUse.current(capture, false)) return scope;
            scope.capture = capture;
            return scope;
        }
        catch (RuntimeException runtimeException) {
            scope.capture = null;
            return scope;
        }
    }

    /**
     * The consumed flag picks the expected count: the captured count before the shrink and one
     * less after. For a stack of 1 the expected count after the shrink is 0, and the component
     * comparison is skipped.
     */
    private static boolean current(Capture capture, boolean consumed) {
        ServerPlayer serverPlayer = capture.player;
        int expected = consumed ? capture.claim.remaining() : capture.before.getCount();
        // Requires the same open scope and a valid claim, the server thread, the same level and
        // connection, and a player who is online, alive, not a spectator and without infinite
        // materials. The game tick and player tick must match the snapshot, and the same stack
        // must be in use in the same hand with no use time left.
        return USE.get() == capture.scope && !capture.scope.closed && capture.claim.valid() && capture.level.getServer().isSameThread() && serverPlayer.level() == capture.level && serverPlayer.connection == capture.connection && capture.connection != null && capture.connection.player == serverPlayer && !serverPlayer.hasDisconnected() && serverPlayer.isAlive() && !serverPlayer.isRemoved() && !serverPlayer.isSpectator() && !serverPlayer.hasInfiniteMaterials() && capture.owner.equals(serverPlayer.getUUID()) && capture.level.getServer().getPlayerList().getPlayer(capture.owner) == serverPlayer && capture.level.getGameTime() == capture.tick && serverPlayer.tickCount == capture.playerTick && serverPlayer.isUsingItem() && serverPlayer.getUseItem() == capture.stack && serverPlayer.getUsedItemHand() == capture.hand && serverPlayer.getItemInHand(capture.hand) == capture.stack && serverPlayer.getUseItemRemainingTicks() <= 0 && capture.stack.getCount() == expected && (expected == 0 || ItemStack.isSameItemSameComponents(capture.stack, capture.before));
    }

    public static Object beforeConsume(ItemStack itemStack, int amount, LivingEntity livingEntity) {
        Scope scope = USE.get();
        Capture capture = scope == null ? null : scope.capture;
        if (capture == null) return null;
        // A different stack or entity at this point invalidates the claim.
        if (capture.stack != itemStack || capture.player != livingEntity) {
            capture.claim.invalidate();
            return null;
        }
        // The capture is returned as a token for afterConsume; null means no claim is in progress.
        return capture.claim.beginConsume(itemStack.getCount(), amount, MeasuredDrinkUse.current(capture, false)) ? capture : null;
    }

    public static void afterConsume(Object object) {
        if (!(object instanceof Capture)) return;
        Capture capture = (Capture)object;
        capture.claim.consumed(capture.stack.getCount(), MeasuredDrinkUse.current(capture, true));
    }

    /**
     * Reads the skill ranks, then the progression snapshot, then the ranks again, checking
     * currency after each call. The result counts only if both rank reads are equal and the ranks'
     * owner revision matches the progression revision; otherwise it is null.
     */
    private static CombatRecoveryRules.Observation observe(Capture capture) {
        if (!MeasuredDrinkUse.current(capture, true)) return null;
        Optional<CharacterSkillRanks.Snapshot> ranks = CharacterProgressionApi.skillRanksSnapshot(capture.level.getServer(), capture.owner);
        if (!MeasuredDrinkUse.current(capture, true) || ranks.isEmpty()) return null;
        Optional<CharacterProgressionApi.Snapshot> progression = CharacterProgressionApi.snapshot(capture.owner);
        if (!MeasuredDrinkUse.current(capture, true) || progression.isEmpty()) return null;
        Optional<CharacterSkillRanks.Snapshot> ranksAgain = CharacterProgressionApi.skillRanksSnapshot(capture.level.getServer(), capture.owner);
        if (!MeasuredDrinkUse.current(capture, true) || !ranks.equals(ranksAgain) || ranksAgain.orElseThrow().ownerRevision() != progression.orElseThrow().revision()) return null;
        return new CombatRecoveryRules.Observation(ranksAgain.orElseThrow(), progression.orElseThrow());
    }

    public static void dispatch(Entity entity, Runnable runnable) {
        Scope scope = USE.get();
        Capture capture = scope == null ? null : scope.capture;
        Capture previous = DISPATCH.get();
        // A dispatch already running on this thread means re-entry: the outer claim is invalidated
        // and this call claims nothing.
        if (previous != null) previous.claim.invalidate();
        DISPATCH.remove();
        Capture claimed = null;
        try {
            if (previous == null && capture != null && capture.player == entity && capture.claim.dispatch(MeasuredDrinkUse.current(capture, true))) {
                CombatRecoveryRules.Observation observation = MeasuredDrinkUse.observe(capture);
                // Only a player with a MEASURED_NEEDS rank above zero gets an authority; effect
                // compares its own fresh observation with it.
                if (observation != null && MeasuredDrinkUse.current(capture, true) && observation.ranks().rank(CharacterSkillRanks.Role.MEASURED_NEEDS) > 0) {
                    capture.claim.authority(observation);
                    claimed = capture;
                }
            }
        }
        catch (RuntimeException runtimeException) {
            if (capture != null) {
                capture.claim.invalidate();
            }
        }
        if (claimed != null) DISPATCH.set(claimed);
        try {
            runnable.run();
        }
        finally {
            // Once the runnable returns the claim is invalidated, so boosts can happen only inside
            // this dispatch call.
            if (claimed != null) claimed.claim.invalidate();
            if (previous == null) DISPATCH.remove(); else DISPATCH.set(previous);
        }
    }

    public static void procedure(Entity entity, Runnable runnable) {
        Capture capture = DISPATCH.get();
        Scope scope = USE.get();
        // A procedure that runs with no claimed dispatch invalidates any pending capture in the
        // scope.
        if (capture == null && scope != null && scope.capture != null) scope.capture.claim.invalidate();
        // DISPATCH is cleared, so only the first procedure inside a dispatch can enter the claim.
        DISPATCH.remove();
        Procedure procedure = PROCEDURE.get();
        // A nested procedure invalidates the outer procedure's capture.
        if (procedure != null && procedure.capture != null) procedure.capture.claim.invalidate();
        Capture entered = procedure == null && capture != null && capture.player == entity && capture.claim.enter(MeasuredDrinkUse.current(capture, true)) ? capture : null;
        if (entered == null && capture != null) capture.claim.invalidate();
        // A Procedure is pushed even without a capture, so nested calls still see that a procedure
        // is running.
        PROCEDURE.set(new Procedure(entered));
        try {
            runnable.run();
        }
        finally {
            if (procedure == null) PROCEDURE.remove(); else PROCEDURE.set(procedure);
        }
    }

    public static boolean effect(LivingEntity livingEntity, MobEffectInstance mobEffectInstance, Function<MobEffectInstance, Boolean> function) {
        Procedure procedure = PROCEDURE.get();
        Capture capture = procedure == null ? null : procedure.capture;
        MobEffectInstance applied = mobEffectInstance;
        // slot 0 is speed, slot 1 is haste; other effects pass through unchanged
        int slot = mobEffectInstance.is(MobEffects.SPEED) ? 0 : (mobEffectInstance.is(MobEffects.HASTE) ? 1 : -1);
        // Only a speed or haste dose for the captured player, who must not already have that
        // effect, and only the exact native dose can be boosted.
        if (capture != null && livingEntity == capture.player && slot >= 0 && !livingEntity.hasEffect(mobEffectInstance.getEffect()) && MeasuredDrinkRules.nativeDose(mobEffectInstance.getDuration(), mobEffectInstance.getAmplifier(), mobEffectInstance.isAmbient(), mobEffectInstance.isVisible(), mobEffectInstance.showIcon())) {
            // The tier is the MEASURED_NEEDS rank from a fresh observation that must equal the
            // authority. The currency check also requires that the player still lacks the effect.
            int tier = capture.claim.effect(slot, () -> MeasuredDrinkUse.observe(capture), observation -> observation.ranks().rank(CharacterSkillRanks.Role.MEASURED_NEEDS), () -> {
                if (!MeasuredDrinkUse.current(capture, true)) return false;
                return !livingEntity.hasEffect(mobEffectInstance.getEffect());
            });
            if (tier > 0) {
                // Only the duration changes; tier 2 gives 216 ticks, and amplifier and flags are
                // copied unchanged.
                applied = new MobEffectInstance(mobEffectInstance.getEffect(), MeasuredDrinkRules.duration(tier), mobEffectInstance.getAmplifier(), mobEffectInstance.isAmbient(), mobEffectInstance.isVisible(), mobEffectInstance.showIcon());
            }
        }
        // The caller's function always runs, with either the original or the boosted instance, and
        // its result is returned.
        return function.apply(applied);
    }

    /**
     * Snapshot taken by open; current compares the live player and stack with these fields.
     */
    private static final class Capture {
        final Scope scope;
        final ServerPlayer player;
        final ServerLevel level;
        final ServerGamePacketListenerImpl connection;
        final UUID owner;
        final long tick;
        final int playerTick;
        final InteractionHand hand;
        final ItemStack stack;
        final ItemStack before;
        final MeasuredDrinkClaim<CombatRecoveryRules.Observation> claim;

        Capture(Scope scope, ServerPlayer serverPlayer, ItemStack itemStack) {
            this.scope = scope;
            this.player = serverPlayer;
            this.stack = itemStack;
            // The copy keeps the original count and components, while stack is compared by
            // identity.
            this.before = itemStack.copy();
            this.level = serverPlayer.level();
            this.connection = serverPlayer.connection;
            this.owner = serverPlayer.getUUID();
            this.tick = this.level.getGameTime();
            this.playerTick = serverPlayer.tickCount;
            this.hand = serverPlayer.getUsedItemHand();
            this.claim = new MeasuredDrinkClaim<>(itemStack.getCount());
        }
    }

    /**
     * Marks a running procedure; a null capture means no boost, but it still marks nesting.
     */
    private static final class Procedure {
        final Capture capture;

        Procedure(Capture capture) {
            this.capture = capture;
        }
    }

    /**
     * Meant for try-with-resources around a use. close works only once, invalidates any capture
     * and restores the previous scope.
     */
    public static final class Scope
    implements AutoCloseable {
        private final Scope previous;
        private Capture capture;
        private boolean closed;

        private Scope(Scope scope) {
            this.previous = scope;
        }

        @Override
        public void close() {
            if (this.closed) return;
            this.closed = true;
            if (this.capture != null) {
                this.capture.claim.invalidate();
            }
            if (this.previous == null) {
                USE.remove();
                return;
            }
            USE.set(this.previous);
        }
    }
}
