/*
 * Runs a delayed "heavy" melee or mining strike for server players. A request first gives native
 * block, entity and air use their turn, and only a PASS from those leads to a windup.
 * `begin`/`beginPrepared` check readiness, charge stamina up front (through a sealed brawling
 * debit for bare-hand fist attacks) and store a `PendingAttack` in the player's `RuntimeState`.
 * The server tick cancels that attack if the hand or skills change, or fires it at its impact tick
 * against an entity or a block. While `player.attack` runs, an `Execution` is published so the
 * attack, damage and payment listeners can tell the heavy strike apart from ordinary melee. The
 * pending attack and the following cooldown lock normal input.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.armor.ArmorCache;
import com.ixnovik.survival.engine.BrawlingKillStamina;
import com.ixnovik.survival.engine.MeleeKillStaminaService;
import com.ixnovik.survival.engine.StaminaService;
import com.ixnovik.survival.network.HeavyAttackFeedbackPayload;
import com.ixnovik.survival.specialbook.NonGunSpecialBookRuntime;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.HeavyKillOwnerObservationApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.BlockDamageProfiles;
import de.ixvenia.dtccore.blockhp.BlockHpProfiles;
import de.ixvenia.dtccore.blockhp.HeavyMiningHarvest;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.combat.ZombieMeleeTargeting;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingSwapItemsEvent;
import de.calsator.neofab.neoforge.event.entity.player.AttackEntityEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;

public final class HeavyAttackService {
	/**
	 * Reach in blocks for both the block pick and the entity view ray, at request time and at
	 * impact.
	 */
	private static final double MAX_RAY_DISTANCE = 6.0D;
	/**
	 * Heavy block progress is dropped when more than this many ticks pass since the last hit. For
	 * example, a last hit at tick 100 is cleared on the tick check at 161, because 161 - 100 = 61
	 * > 60.
	 */
	private static final long BLOCK_PROGRESS_TIMEOUT_TICKS = 60L;
	/**
	 * Per-player state keyed by UUID. `runtime()` creates it lazily. It is removed on logout, when
	 * the tick finds the player gone, or by `clear()`. It is a plain unsynchronized map.
	 */
	private static final Map<UUID, RuntimeState> RUNTIMES = new HashMap<>();

	private HeavyAttackService() {
	}

	/**
	 * Registers the dependent kill-stamina services, then the listeners. HIGHEST listeners see
	 * normal attacks, digs and interactions first, so they can cancel them while input is locked.
	 * LOWEST listeners run after every other handler, so authorization honours any earlier cancel
	 * and the damage scaling applies to the final amount. Server stop drops all state.
	 */
	public static void install(IEventBus bus) {
		BrawlingKillStamina.install(bus);
		MeleeKillStaminaService.install(bus);
		PowerReserveKillBuff.install(bus);
		bus.addListener(EventPriority.HIGHEST, HeavyAttackService::normalEntityAttackStarted);
		bus.addListener(EventPriority.LOWEST, HeavyAttackService::authorizeEntityAttack);
		bus.addListener(EventPriority.LOWEST, HeavyAttackService::amplifyEntityDamage);
		bus.addListener(EventPriority.LOWEST, HeavyAttackService::entityDamageApplied);
		bus.addListener(EventPriority.HIGHEST, HeavyAttackService::normalMiningStarted);
		bus.addListener(EventPriority.LOWEST, HeavyAttackService::trackNormalMining);
		bus.addListener(EventPriority.HIGHEST, HeavyAttackService::rightClickItemWhileLocked);
		bus.addListener(EventPriority.HIGHEST, HeavyAttackService::rightClickBlockWhileLocked);
		bus.addListener(EventPriority.HIGHEST, HeavyAttackService::entityInteractWhileLocked);
		bus.addListener(EventPriority.HIGHEST, HeavyAttackService::swapHandsWhileLocked);
		bus.addListener(HeavyAttackService::loggedOut);
		bus.addListener(HeavyAttackService::serverTick);
		bus.addListener((ServerStoppedEvent event) -> clear());
	}

	public static void request(ServerPlayer player) {
		if (!canStart(player))
			return;
		// Counts as player activity even when the request is rejected further down.
		player.resetLastActionTime();
		long now = player.level().getGameTime();
		RuntimeState state = runtime(player);
		// `preparingBrawling` is only set while `begin` runs for this player, so reaching it here
		// means a nested request. The in-flight debit is invalidated so it can no longer confirm,
		// and this request is dropped.
		if (state.preparingBrawling != null) {
			state.preparingBrawling.invalidate();
			return;
		}
		// At most one request per game tick. `lastRequestTick` starts at `Long.MIN_VALUE`, so the
		// first request always passes. A second request in the same tick is ignored and does not
		// refresh the tick.
		if (now <= state.lastRequestTick)
			return;
		state.lastRequestTick = now;
		// While a windup is pending or the cooldown runs, requests are ignored silently. The "not
		// ready" message is only sent from the native-dig and readiness checks.
		if (state.pending != null || now < state.nextAllowedTick)
			return;
		// A vanilla dig that is still tracked, or finished but with its block not yet gone, blocks
		// heavy attacks. This sends the throttled "not ready" message.
		if (nativeMiningInProgress(player, state)) {
			notifyNotReady(player, state, now);
			return;
		}
		// The captured hand is compared again by `matches` after every step that may run other
		// code. A swap, slot change or stack mutation therefore aborts the request.
		StartHand hand = StartHand.capture(player);
		ItemStack start = hand.item();
		// A null profile still allows the managed-block mining path below, but ends the entity,
		// block-use and air paths.
		HeavyAttackProfile startProfile = HeavyAttackRules.resolve(start).orElse(null);
		if (!hand.matches(player) || !start.isItemEnabled(player.level().enabledFeatures()))
			return;
		// A detached copy, compared with `ItemStack.matches` later to notice any change in item,
		// count or components of the live stack.
		ItemStack requestItem = hand.snapshot();
		HitResult melee = meleeHit(player);
		// A managed block in reach takes precedence unless an entity is hit closer to the eyes.
		if (player.pick(MAX_RAY_DISTANCE, 1.0F, false) instanceof BlockHitResult block
				&& HeavyMiningRules.managedBlock(player, block, start)
				&& (!(melee instanceof EntityHitResult meleeEntity)
						|| block.getLocation().distanceToSqr(player.getEyePosition())
								<= meleeEntity.getLocation().distanceToSqr(player.getEyePosition()))) {
			// The managed block path replaces all entity and plain block handling. It returns here
			// whether or not mining starts.
			useOrStartMining(player, state, hand, startProfile, block);
			return;
		}
		if (startProfile == null)
			return;
		// An entity in the view ray gets native right-click interaction first. The NeoForge hook
		// result wins when non-null. Any non-PASS result ends the request as an ordinary
		// interaction.
		if (melee instanceof EntityHitResult entity) {
			Entity target = entity.getEntity();
			if (!player.level().getWorldBorder().isWithinBounds(target.blockPosition()))
				return;
			// Native interaction is only tried within interaction range plus a 3.0 buffer. Farther
			// entities go straight to air use and the windup.
			if (player.isWithinEntityInteractionRange(target.getBoundingBox(), 3.0D)) {
				Vec3 local = entity.getLocation().subtract(target.position());
				InteractionResult override = CommonHooks.onInteractEntity(player, target, InteractionHand.MAIN_HAND, local);
				if (override == null) {
					override = player.interactOn(target, InteractionHand.MAIN_HAND, local);
				}
				if (override != InteractionResult.PASS) {
					finishNativeEntityUse(player, requestItem, target, override);
					return;
				}
			}
			// The hand is checked both before and after air use, because `useItem` may replace or
			// consume the held stack. The windup starts only if air use PASSes and the stack is
			// still the same and eligible.
			if (unchangedAndEligible(player, requestItem) && tryAirUse(player) == InteractionResult.PASS
					&& unchangedAndEligible(player, requestItem))
				begin(player, startProfile, hand);
			return;
		}
		// A plain block in reach is used like a right-click on it. The windup only starts when
		// that use and the following air use both PASS.
		if (melee instanceof BlockHitResult collision
				&& melee.getType() == HitResult.Type.BLOCK) {
			if (collision.isWorldBorderHit()
					|| !canUseBlock(player, player.level(), collision.getBlockPos()))
				return;
			InteractionResult block = player.gameMode.useItemOn(player, player.level(), start,
					InteractionHand.MAIN_HAND, collision);
			// Runs even on PASS, so the block updates are still resent to the client.
			finishNativeBlockUse(player, start, collision, block);
			if (block == InteractionResult.PASS && unchangedAndEligible(player, requestItem)
					&& tryAirUse(player) == InteractionResult.PASS && unchangedAndEligible(player, requestItem))
				begin(player, startProfile, hand);
			return;
		}
		if (tryAirUse(player) == InteractionResult.PASS && unchangedAndEligible(player, requestItem))
			begin(player, startProfile, hand);
	}

	/**
	 * True only while `attackEntity` is inside `player.attack` for this target. For brawling or
	 * melee-quoted executions, `NormalMeleePaymentScope` must also own the execution. A plain
	 * heavy execution with neither needs only the target match.
	 */
	public static boolean isExecutingEntityAttack(ServerPlayer player, Entity target) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		return state != null && state.execution != null && state.execution.targetId.equals(target.getUUID())
				&& (state.execution.pending.heavyBrawling != null
						? NormalMeleePaymentScope.ownsExecution(player, target, state.execution)
						: state.execution.pending.melee.isEmpty()
								|| NormalMeleePaymentScope.ownsExecution(player, target, state.execution));
	}

	/**
	 * True only while `destroyBlock` or `HeavyMiningHarvest.hit` runs. For managed blocks,
	 * `breakingPos` is the assembly master rather than the clicked block.
	 */
	public static boolean isExecutingBlockBreak(ServerPlayer player, BlockPos position) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		return state != null && state.breakingBlock && position.equals(state.breakingPos);
	}

	/**
	 * Removes each player's crack overlay before dropping all state. Server stop calls this.
	 */
	static void clear() {
		for (Map.Entry<UUID, RuntimeState> entry : RUNTIMES.entrySet())
			clearBlockProgress(entry.getValue());
		RUNTIMES.clear();
	}

	/**
	 * Requires a living, non-spectating player who is not using an item and has no container open.
	 * It is rechecked often, because callouts may open menus or start item use.
	 */
	private static boolean canStart(ServerPlayer player) {
		return player.isAlive() && !player.isSpectator() && !player.isUsingItem()
				&& player.containerMenu == player.inventoryMenu;
	}

	/**
	 * Still the same contents as at request time, and the current item still resolves to a heavy
	 * profile.
	 */
	private static boolean unchangedAndEligible(ServerPlayer player, ItemStack request) {
		ItemStack current = player.getMainHandItem();
		return ItemStack.matches(request, current) && HeavyAttackRules.resolve(current).isPresent();
	}

	/**
	 * Items whose rules override native air use skip `useItem` entirely and return PASS, so the
	 * heavy attack replaces their right-click. Other items run the vanilla use path and swing on
	 * success. Callers only begin on PASS.
	 */
	private static InteractionResult tryAirUse(ServerPlayer player) {
		ItemStack stack = player.getMainHandItem();
		if (HeavyAttackRules.overridesNativeAirUse(stack))
			return InteractionResult.PASS;
		InteractionResult result = player.gameMode.useItem(player, player.level(), stack,
				InteractionHand.MAIN_HAND);
		finishNativeSwing(player, result);
		return result;
	}

	private static void finishNativeEntityUse(ServerPlayer player, ItemStack requestItem, Entity target,
			InteractionResult result) {
		// The criteria trigger only gets the request-time item when the success was an item
		// interaction; otherwise it gets an empty stack.
		if (result instanceof InteractionResult.Success success)
			CriteriaTriggers.PLAYER_INTERACTED_WITH_ENTITY.trigger(player,
					success.wasItemInteraction() ? requestItem : ItemStack.EMPTY, target);
		finishNativeSwing(player, result);
	}

	/**
	 * Resends both the clicked block and its neighbour on the hit face, whatever the result, so
	 * client-side placement predictions are corrected.
	 */
	private static void finishNativeBlockUse(ServerPlayer player, ItemStack requestItem,
			BlockHitResult collision, InteractionResult result) {
		if (result.consumesAction())
			CriteriaTriggers.ANY_BLOCK_USE.trigger(player, collision.getBlockPos(), requestItem);
		finishNativeSwing(player, result);
		ServerLevel level = player.level();
		player.connection.send(new ClientboundBlockUpdatePacket(level, collision.getBlockPos()));
		player.connection.send(new ClientboundBlockUpdatePacket(level,
				collision.getBlockPos().relative(collision.getDirection())));
	}

	private static void finishNativeSwing(ServerPlayer player, InteractionResult result) {
		// Broadcasts a main-hand swing only for successes that ask for one.
		if (result instanceof InteractionResult.Success success && success.swingSource() != InteractionResult.SwingSource.NONE)
			player.swing(InteractionHand.MAIN_HAND, true);
	}

	/**
	 * Wraps `beginPrepared` with an optional brawling debit. A debit is made only for the fist
	 * profile with a brawling reference, outside creative and instabuild, and with an empty hand
	 * or a single-item stack. It is published in `preparingBrawling` for the call, so a nested
	 * attack event or request can invalidate it.
	 */
	private static void begin(ServerPlayer player, HeavyAttackProfile profile, StartHand hand) {
		if (!hand.matches(player) || !canStart(player))
			return;
		RuntimeState state = runtime(player);
		if (state.preparingBrawling != null) {
			state.preparingBrawling.invalidate();
			return;
		}
		// The reference lookup may run other code, so the hand and start conditions are checked
		// again afterwards.
		MeleeReference reference = profile == HeavyAttackRules.FIST
				? BrawlingSkillConsumer.reference(hand.item()) : null;
		if (!hand.matches(player) || !canStart(player))
			return;
		HeavyBrawlingDebit debit = reference != null && !hand.creative() && !hand.instabuild()
				&& !player.getAbilities().instabuild
				&& (hand.snapshot().isEmpty() || hand.item().getCount() == 1)
						? new HeavyBrawlingDebit(player, state, hand, reference) : null;
		if (debit != null)
			state.preparingBrawling = debit;
		try {
			beginPrepared(player, profile, hand, debit);
		} finally {
			// Runs on every exit, exceptions included. It unpublishes the debit, and a debit that
			// was never confirmed is invalidated so its claim cannot be used later.
			if (debit != null) {
				if (state.preparingBrawling == debit)
					state.preparingBrawling = null;
				if (!debit.debit.confirmed(debit))
					debit.invalidate();
			}
		}
	}

	/**
	 * Checks readiness, then near-full attack strength, then the timing profile. It prices stamina
	 * through the brawling rank and then the melee quote, revalidates everything, charges, sets
	 * the cooldown, applies any follow-up windup and stores the pending attack. `matches` and
	 * `canStart` are repeated after each outside call, because any of them may change the player's
	 * hand or state.
	 */
	private static void beginPrepared(ServerPlayer player, HeavyAttackProfile profile, StartHand hand,
			HeavyBrawlingDebit brawlingDebit) {
		if (!hand.matches(player) || !canStart(player))
			return;
		long now = hand.level().getGameTime();
		RuntimeState state = runtime(player);
		// `ready` also resolves the profile again: through the mining rules while
		// `useOrStartMining` has set a start target, otherwise through the attack rules.
		boolean ready = ready(player, profile, state, now);
		if (!hand.matches(player) || !canStart(player))
			return;
		if (!ready) {
			notifyNotReady(player, state, now);
			return;
		}
		float attackStrength = player.getAttackStrengthScale(0.0F);
		if (!hand.matches(player) || !canStart(player))
			return;
		// Needs at least 90% of the vanilla attack charge. For example, a scale of 0.85 only
		// produces the throttled "not ready" message.
		if (attackStrength < 0.90F) {
			notifyNotReady(player, state, now);
			return;
		}
		// Windup, cooldown and regen delay come from this timing profile. Damage and block
		// multipliers stay with `profile`.
		HeavyAttackProfile timing = HeavyAttackRules.timingProfile(profile, hand.item(), player);
		if (!hand.matches(player) || !canStart(player))
			return;
		float stamina = HeavyAttackRules.staminaCost(profile, player.getMainHandItem(),
				player.isCreative());
		ServerLevel level = hand.level();
		ItemStack reference = hand.item();
		ItemStack snapshot = hand.snapshot();
		int slot = hand.slot();
		// A brawling snapshot is taken only for fist attacks whose current main-hand item has a
		// brawling reference. Otherwise it is empty.
		Optional<CharacterProgressionApi.BrawlingSnapshot> brawling = profile == HeavyAttackRules.FIST
				&& BrawlingSkillConsumer.reference(player.getMainHandItem()) != null
						? BrawlingSkillConsumer.snapshot(player) : Optional.empty();
		// `freeze` stores the offered snapshot and tries to observe a paid quote. `local(true)`
		// then requires the same tick, connection, thread and hand as the debit's creation, or the
		// attack is abandoned.
		if (brawlingDebit != null) {
			brawlingDebit.freeze(brawling);
			if (!brawlingDebit.local(true))
				return;
		}
		// The rank adjustment is applied first. The melee quote then prices the already adjusted
		// cost.
		if (brawling.isPresent())
			stamina = BrawlingSkillMath.stamina(stamina, brawling.get().rank(), true);
		Optional<MeleeSkillConsumer.Quote> melee = MeleeSkillConsumer.quote(player, reference);
		if (melee.isPresent())
			stamina = melee.get().cost(stamina, true);
		// Last gate before charging. The cost must be finite and non-negative. A brawling snapshot
		// must be unchanged, with the same slot and same item instance (or still empty) and equal
		// contents. A melee quote needs the same level, an unchanged quote, the same slot and the
		// same stack instance.
		if (!hand.matches(player) || !canStart(player) || !Float.isFinite(stamina) || stamina < 0.0F
				|| (brawling.isPresent() && (!brawling.equals(BrawlingSkillConsumer.snapshot(player))
						|| player.getInventory().getSelectedSlot() != slot
						|| !(snapshot.isEmpty() ? player.getMainHandItem().isEmpty()
								: player.getMainHandItem() == reference)
						|| !ItemStack.matches(snapshot, player.getMainHandItem())))
				|| (melee.isPresent() && (player.level() != level
						|| !MeleeSkillConsumer.sameQuote(player, reference, melee.get())
						|| player.getInventory().getSelectedSlot() != slot
						|| player.getMainHandItem() != reference
						|| !ItemStack.matches(snapshot, reference)))) {
			return;
		}
		// A debit counts as live only if `freeze` produced a quote. A live debit seals the cost
		// and pays through the brawling-specific spend. Otherwise a plain affordability check
		// applies.
		boolean liveDebit = brawlingDebit != null && brawlingDebit.quote != null;
		if (liveDebit && !brawlingDebit.sealCost(stamina))
			return;
		// A zero cost skips the affordability check and the spend, and records 0 as paid.
		if (!liveDebit && stamina > 0.0F && !StaminaService.canAfford(player, stamina)) {
			notifyNoStamina(player, state, now, stamina);
			return;
		}
		if (!hand.matches(player) || !canStart(player))
			return;
		reference = hand.item();
		float spent = liveDebit
				? StaminaService.spendBrawlingHeavyFull(player, stamina, timing.staminaRegenDelayTicks(),
						brawlingDebit)
				: stamina > 0.0F
						? StaminaService.spendSwingFull(player, stamina, timing.staminaRegenDelayTicks())
						: 0.0F;
		// A partial charge counts as failure. For example, spending 4.5 of a 5.0 cost makes the
		// client get a cancel, and no cooldown or pending attack is set.
		if (!Float.isFinite(spent) || spent < stamina) {
			sendFeedback(player, HeavyAttackFeedbackPayload.cancel(player.getId(), timing));
			return;
		}
		if (liveDebit && !brawlingDebit.confirm(spent)) {
			sendFeedback(player, HeavyAttackFeedbackPayload.cancel(player.getId(), timing));
			return;
		}
		// The cooldown counts from the request tick, not the impact. With now = 1000 and a
		// cooldown of 30, `nextAllowedTick` is 1030, and input stays locked until then even after
		// the strike lands.
		state.nextAllowedTick = now + timing.cooldownTicks();
		if (!hand.matches(player) || !canStart(player)) {
			sendFeedback(player, HeavyAttackFeedbackPayload.cancel(player.getId(), timing));
			return;
		}
		// The follow-up is claimed before the final rechecks. It is only used after they pass, and
		// only stored once the pending attack exists.
		NonGunSpecialBookRuntime.HeavyFollowupClaim followupClaim =
			NonGunSpecialBookRuntime.claimHeavyFollowup(player, reference, timing.windupTicks());
		if (melee.isPresent() && (player.level() != level
			|| !MeleeSkillConsumer.sameQuote(player, reference, melee.get())
			|| player.getMainHandItem() != reference
			|| player.getInventory().getSelectedSlot() != slot
			|| !ItemStack.matches(snapshot, reference))) {
			sendFeedback(player, HeavyAttackFeedbackPayload.cancel(player.getId(), timing));
			return;
		}
		if (!hand.matches(player) || !canStart(player)) {
			sendFeedback(player, HeavyAttackFeedbackPayload.cancel(player.getId(), timing));
			return;
		}
		// The provider witness taken at capture is handed to the `Execution` at impact time.
		state.pendingProvider = hand.provider();
		NonGunSpecialBookRuntime.HeavyFollowupUse followupUse =
			NonGunSpecialBookRuntime.useHeavyFollowup(followupClaim);
		if (followupUse != null) {
			timing = followupWindup(timing, followupUse.windupTicks());
		}
		// The impact tick is the request tick plus the (possibly shortened) windup. The mining
		// fields are copied from state that `useOrStartMining` sets only for the length of its
		// `begin` call. They stay null for ordinary attacks.
		state.pending = new PendingAttack(profile, timing, hand.level(), reference, snapshot, slot,
			now + timing.windupTicks(), spent, brawling, melee,
			liveDebit ? new HeavyBrawlingReceipt(brawlingDebit) : null);
		state.pending.miningTarget = state.miningStartTarget;
		state.pending.miningState = state.miningStartState;
		if (followupUse != null) {
			followupUse.store();
		}
		// The vanilla item cooldown is also applied to the held item. An empty hand has no item to
		// mark.
		if (!reference.isEmpty()) {
			player.getCooldowns().addCooldown(reference, timing.cooldownTicks());
		}
		sendFeedback(player, HeavyAttackFeedbackPayload.windup(player.getId(), timing));
	}

	/**
	 * A follow-up can only shorten the windup, to a value from 1 up to one less than the current
	 * one. For example, 12 with a follow-up of 8 gives 8, while a follow-up of 0 or 15 keeps 12.
	 * All other fields are copied unchanged.
	 */
	private static HeavyAttackProfile followupWindup(HeavyAttackProfile timing, int windup) {
		if (windup < 1 || windup >= timing.windupTicks()) {
			return timing;
		}
		return new HeavyAttackProfile(timing.style(), timing.entityDamageMultiplier(),
			timing.blockProgressMultiplier(), timing.staminaCost(), windup,
			timing.cooldownTicks(), timing.staminaRegenDelayTicks());
	}

	/**
	 * Checked every tick during the windup. Any change in level, slot, item identity or contents,
	 * resolved profile, brawling snapshot, melee quote or brawling receipt cancels the attack.
	 * Mining attacks re-resolve through the mining rules, others through the attack rules.
	 */
	private static boolean pendingStillValid(ServerPlayer player, PendingAttack pending) {
		ItemStack current = player.getMainHandItem();
		return canStart(player) && player.level() == pending.level
				&& player.getInventory().getSelectedSlot() == pending.hotbarSlot
				&& (pending.itemSnapshot.isEmpty()
						? current.isEmpty() : current == pending.itemReference)
				&& ItemStack.matches(pending.itemSnapshot, current)
				&& pending.profile == (pending.miningTarget == null
					? HeavyAttackRules.resolve(current).orElse(null)
					: HeavyMiningRules.resolve(current))
				&& (pending.brawling.isEmpty()
						|| pending.brawling.equals(BrawlingSkillConsumer.snapshot(player)))
				&& (pending.melee.isEmpty() || MeleeSkillConsumer.sameQuote(
					player, current, pending.melee.get()))
				&& (pending.heavyBrawling == null
						|| currentHeavyBrawling(player, pending.heavyBrawling));
	}

	private static void executePending(ServerPlayer player, RuntimeState state, PendingAttack pending) {
		// Pending state is cleared before striking, so listeners fired by the strike see no
		// pending windup. The cooldown still keeps input locked.
		state.pending = null;
		CharacterProgressionApi.ProviderWitness provider = state.pendingProvider;
		state.pendingProvider = null;
		// A mining strike uses a plain block pick that ignores entities. It only lands on the
		// exact block position and the same `BlockState` instance seen at request time; anything
		// else misses.
		HitResult melee = pending.miningTarget == null ? meleeHit(player)
				: player.pick(MAX_RAY_DISTANCE, 1.0F, false);
		if (pending.miningTarget != null) {
			if (melee instanceof BlockHitResult block && melee.getType() == HitResult.Type.BLOCK
					&& pending.miningTarget.equals(block.getBlockPos())
					&& player.level().getBlockState(block.getBlockPos()) == pending.miningState) {
				attackBlock(player, state, block, pending);
			} else {
				finishImpact(player, pending, HeavyAttackFeedbackPayload.Impact.MISS);
			}
			return;
		}
		if (melee instanceof EntityHitResult entity) {
			attackEntity(player, state, entity.getEntity(), pending, provider);
			return;
		}
		if (melee instanceof BlockHitResult block && melee.getType() == HitResult.Type.BLOCK) {
			attackBlock(player, state, block, pending);
			return;
		}
		finishImpact(player, pending, HeavyAttackFeedbackPayload.Impact.MISS);
	}

	/**
	 * The target must be inside the world border, alive, attackable, within melee reach, and not a
	 * player this player may not harm. Otherwise the strike misses.
	 */
	private static void attackEntity(ServerPlayer player, RuntimeState state, Entity target, PendingAttack pending,
			CharacterProgressionApi.ProviderWitness provider) {
		if (!player.level().getWorldBorder().isWithinBounds(target.blockPosition()) || !target.isAlive()
				|| !target.isAttackable() || !withinMeleeReach(player, target)
				|| target instanceof Player coop && !player.canHarmPlayer(coop)) {
			finishImpact(player, pending, HeavyAttackFeedbackPayload.Impact.MISS);
			return;
		}
		// The returned value is the stamina that counts for this strike. Any part of the paid
		// amount above it is given back. For example, paid 10 and attempted 7 asks to restore 3,
		// and `restore` reports how much was actually returned.
		float attempted = NonGunSpecialBookRuntime.prepareMeleeAttack(player, target, 1.0F,
				pending.paidStamina, true);
		float unrelatedRefund = 0.0F;
		float unrelatedRestore = 0.0F;
		if (attempted < pending.paidStamina) {
			unrelatedRefund = pending.paidStamina - attempted;
			unrelatedRestore = StaminaService.restore(player, unrelatedRefund);
		}
		HeavyBrawlingImpact paid = paidBrawlingImpact(player, pending, attempted,
				unrelatedRefund, unrelatedRestore);
		// The execution exists only around `player.attack`, and `finally` clears it even on an
		// exception. The authorize, damage and payment listeners key off it during that window.
		Execution execution = new Execution(target.getUUID(), pending.profile, pending, paid, provider);
		state.execution = execution;
		try {
			player.attack(target);
		} finally {
			state.execution = null;
		}
		// Only set by `authorizeEntityAttack` when the attack event reached it uncanceled.
		if (execution.authorized) {
			NonGunSpecialBookRuntime.recordMeleeStaminaSpend(player, attempted);
		}
		// The extra fist knockback needs damage that actually landed, not just authorization.
		if (execution.damageApplied && pending.profile == HeavyAttackRules.FIST
				&& target instanceof LivingEntity living) {
			NonGunSpecialBookRuntime.prepareFistPowerKnockback(player, living);
			applyFistPowerKnockback(player, living);
		}
		finishImpact(player, pending, execution.authorized
				? HeavyAttackFeedbackPayload.Impact.ENTITY
				: HeavyAttackFeedbackPayload.Impact.MISS);
	}

	/**
	 * Uses the vanilla view-vector hit over spectator-free, pickable entities, then lets
	 * `ZombieMeleeTargeting` choose between it and its own zombie hit.
	 */
	private static HitResult meleeHit(ServerPlayer player) {
		HitResult vanilla = ProjectileUtil.getHitResultOnViewVector(player,
				target -> !target.isSpectator() && target.isPickable(), MAX_RAY_DISTANCE);
		return ZombieMeleeTargeting.preferVanilla(player, MAX_RAY_DISTANCE, vanilla);
	}

	/**
	 * Accepts the vanilla attack range first. Zombies may also qualify by a specific hit point
	 * within range, tested as a zero-size box.
	 */
	private static boolean withinMeleeReach(ServerPlayer player, Entity target) {
		ItemStack weapon = player.getMainHandItem();
		if (player.isWithinAttackRange(weapon, target.getBoundingBox(), 1.0D))
			return true;
		return target instanceof Zombie zombie && ZombieMeleeTargeting.hit(
			player, zombie, MAX_RAY_DISTANCE).filter(hit -> player.isWithinAttackRange(weapon,
				new AABB(hit.point(), hit.point()), 1.0D)).isPresent();
	}

	/**
	 * Runs at LOWEST priority, so a cancel from any other listener denies authorization.
	 * Authorization also needs the matching target and a brawling invocation that was not
	 * invalidated.
	 */
	private static void authorizeEntityAttack(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		RuntimeState state = RUNTIMES.get(player.getUUID());
		Execution execution = state == null ? null : state.execution;
		if (execution != null && execution.targetId.equals(event.getTarget().getUUID())
				&& !event.isCanceled() && !execution.brawlingInvocationInvalid)
			execution.authorized = true;
	}

	/**
	 * Only hits dealt directly by the player count. The profile multiplier applies only to
	 * authorized heavy hits without a melee quote on the execution's target. The appended skill
	 * scopes run for every direct player hit, including ordinary attacks.
	 */
	private static void amplifyEntityDamage(LivingIncomingDamageEvent event) {
		if (!(event.getSource().getEntity() instanceof ServerPlayer player)
				|| event.getSource().getDirectEntity() != player)
			return;
		RuntimeState state = RUNTIMES.get(player.getUUID());
		Execution execution = state == null ? null : state.execution;
		if (execution != null && execution.authorized
				&& execution.pending.melee.isEmpty()
				&& execution.targetId.equals(event.getEntity().getUUID()))
			event.setAmount(HeavyAttackRules.scaledDamage(execution.profile, player.getMainHandItem(),
					event.getAmount()));
		BrawlingDamageScope.appendSkill(event);
		MeleeSkillDamageScope.appendSkill(event);
		UnseenOpeningScope.appendSkill(event);
		TeamMeleeDamageScope.appendSkill(event);
		ThemedMeleeScope.append(event);
	}

	/**
	 * Identity token for other code to compare executions; null when no heavy strike is executing.
	 */
	static Object meleeExecutionIdentity(ServerPlayer player) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		return state == null ? null : state.execution;
	}

	static CharacterProgressionApi.ProviderWitness strikeProviderWitness(Object identity) {
		return identity instanceof Execution execution ? execution.provider : null;
	}

	static boolean ordinaryMeleeExecution(ServerPlayer player) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		return state == null || state.execution == null;
	}

	/**
	 * Without an execution, returns an ordinary context with a power ratio of 1.0. During an
	 * execution, it returns null unless the strike is authorized, on this target, a fist attack,
	 * still valid and its snapshot item has a brawling reference.
	 */
	static BrawlingContext brawlingContext(ServerPlayer player, Entity target) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		Execution execution = state == null ? null : state.execution;
		if (execution == null)
			return new BrawlingContext(null, BrawlingSkillConsumer.snapshot(player), 1.0D);
		if (!execution.authorized || !execution.targetId.equals(target.getUUID())
				|| execution.profile != HeavyAttackRules.FIST
				|| !pendingStillValid(player, execution.pending))
			return null;
		MeleeReference reference = BrawlingSkillConsumer.reference(execution.pending.itemSnapshot);
		return reference == null ? null : new BrawlingContext(execution,
				execution.pending.brawling, reference.powerEntityMultiplier());
	}

	/**
	 * Exact comparison of execution identity, snapshot and ratio. The snapshot must also be
	 * present and still equal a fresh read.
	 */
	static boolean sameBrawlingContext(ServerPlayer player, Entity target, BrawlingContext context) {
		BrawlingContext current = brawlingContext(player, target);
		return current != null && current.execution == context.execution
				&& current.snapshot.equals(context.snapshot)
				&& current.powerRatio == context.powerRatio
				&& context.snapshot.isPresent()
				&& context.snapshot.equals(BrawlingSkillConsumer.snapshot(player));
	}

	/**
	 * The refund must equal gross minus adjusted cost exactly in float arithmetic. For example,
	 * gross 10, adjusted 7, refund 3 and recovered 2.5 pass; a refund of 2.9 fails.
	 */
	static boolean validBrawlingImpactAmounts(float gross, float adjustedCost, float refund,
		float recoveredStamina) {
		return Float.isFinite(gross) && gross >= 0.0F && Float.isFinite(adjustedCost)
			&& adjustedCost >= 0.0F && adjustedCost <= gross
			&& Float.isFinite(refund) && refund >= 0.0F && refund == gross - adjustedCost
			&& Float.isFinite(recoveredStamina) && recoveredStamina >= 0.0F;
	}

	/**
	 * Null for non-brawling attacks, inconsistent amounts or a receipt whose debit is no longer
	 * current.
	 */
	private static HeavyBrawlingImpact paidBrawlingImpact(ServerPlayer player, PendingAttack pending,
			float adjustedCost, float unrelatedRefund, float unrelatedRestore) {
		HeavyBrawlingReceipt capability = pending.heavyBrawling;
		return capability != null
			&& validBrawlingImpactAmounts(capability.grossPaid(), adjustedCost,
				unrelatedRefund, unrelatedRestore)
			&& currentHeavyBrawling(player, capability)
			? new HeavyBrawlingImpact(capability, adjustedCost, unrelatedRefund, unrelatedRestore)
			: null;
	}

	/**
	 * Also requires that the target is still loaded in the player's level as this same entity
	 * instance, looked up by UUID.
	 */
	static HeavyBrawlingPaymentContext heavyBrawlingPayment(ServerPlayer player, Entity target) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		Execution execution = state == null ? null : state.execution;
		return execution != null && execution.authorized && execution.brawlingImpact != null
				&& execution.targetId.equals(target.getUUID())
				&& target.level() == player.level() && target.isAlive() && !target.isRemoved()
				&& player.level().getEntity(target.getUUID()) == target
				&& currentHeavyBrawling(player, execution.brawlingImpact.gross())
				? new HeavyBrawlingPaymentContext(execution, execution.brawlingImpact) : null;
	}

	/**
	 * Checks locality and the invocation gate both before and after building the context. Any
	 * `LinkageError` or runtime exception counts as a denial and returns null.
	 */
	static HeavyBrawlingPaymentContext heavyBrawlingPayment(ServerPlayer player, Entity target,
		NormalMeleePaymentScope.Invocation invocation) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		Execution execution = state == null ? null : state.execution;
		if (!nativeBrawlingLocal(player, target, execution)
			|| !execution.meleeInvocation.confirmed(invocation)
			|| !NormalMeleePaymentScope.confirmedHeavyBrawlingExecution(
				player, target, execution, invocation)) {
			return null;
		}
		try {
			HeavyBrawlingPaymentContext context = heavyBrawlingPayment(player, target);
			return context != null && context.execution() == execution
				&& context.impact() == execution.brawlingImpact
				&& nativeBrawlingLocal(player, target, execution)
				&& execution.meleeInvocation.confirmed(invocation)
				&& NormalMeleePaymentScope.confirmedHeavyBrawlingExecution(
					player, target, execution, invocation)
				? new HeavyBrawlingPaymentContext(execution, context.impact(), invocation) : null;
		} catch (LinkageError | RuntimeException uncertain) {
			return null;
		}
	}

	/**
	 * A receipt stays current only while its debit belongs to this player, is still confirmed and
	 * still shows the same quote.
	 */
	static boolean currentHeavyBrawling(ServerPlayer player, HeavyBrawlingReceipt capability) {
		return capability != null && capability.capability.player == player
				&& capability.capability.debit.confirmed(capability.capability)
				&& capability.capability.sameQuote(false);
	}

	/**
	 * The cost must equal the sealed amount exactly, and the quote must still match in the
	 * preparing tick.
	 */
	public static boolean claimHeavyBrawlingDebit(ServerPlayer player, HeavyBrawlingDebit debit,
			float staminaCost) {
		return debit != null && debit.player == player && debit.sealed
				&& staminaCost == debit.requested && debit.sameQuote(true)
				&& debit.debit.claim(debit, staminaCost);
	}

	/**
	 * The proof must match this player and debit. The write is recorded with the amount the proof
	 * says was paid.
	 */
	public static boolean writtenHeavyBrawlingDebit(ServerPlayer player, HeavyBrawlingDebit debit,
			StaminaService.HeavySwingDebitProof proof) {
		return debit != null && debit.player == player && proof != null
				&& proof.matches(player, debit) && debit.local(true)
				&& debit.debit.written(debit, proof.paid());
	}

	public static boolean localHeavyBrawlingDebit(ServerPlayer player, HeavyBrawlingDebit debit) {
		return debit != null && debit.player == player && debit.local(true);
	}

	public static void abandonHeavyBrawlingDebit(ServerPlayer player, HeavyBrawlingDebit debit) {
		if (debit != null && debit.player == player)
			debit.invalidate();
	}

	static boolean heavyBrawlingInvocationCandidate(ServerPlayer player) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		return state != null && state.execution != null
				&& state.execution.pending.heavyBrawling != null;
	}

	/**
	 * For heavy brawling, any failed check invalidates the whole execution's invocation and clears
	 * its authorization. Otherwise an invocation is issued only for melee-quoted executions on the
	 * same target. The returned execution serves as the token.
	 */
	static Object claimMeleeInvocation(ServerPlayer player, Entity target) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		Execution execution = state == null ? null : state.execution;
		if (execution != null && execution.pending.heavyBrawling != null) {
			if (execution.brawlingInvocationInvalid
					|| execution.profile != HeavyAttackRules.FIST
					|| execution.brawlingImpact == null
					|| !execution.targetId.equals(target.getUUID())
					|| target.level() != player.level() || !target.isAlive()
					|| target.isRemoved()
					|| player.level().getEntity(target.getUUID()) != target
					|| !execution.meleeInvocation.issue()) {
				invalidateBrawlingInvocation(player, execution);
				return null;
			}
			return execution;
		}
		return execution != null && !execution.pending.melee.isEmpty()
				&& execution.targetId.equals(target.getUUID())
				&& execution.meleeInvocation.issue() ? execution : null;
	}

	/**
	 * The token must be the execution currently running; stale or foreign tokens are ignored.
	 */
	static void invalidateBrawlingInvocation(ServerPlayer player, Object token) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		Execution execution = state == null ? null : state.execution;
		if (execution != token || execution == null
				|| execution.pending.heavyBrawling == null) {
			return;
		}
		execution.brawlingInvocationInvalid = true;
		execution.authorized = false;
		execution.meleeInvocation.close();
	}

	/**
	 * The execution must be current and authorized, a fist brawling attack with an impact, in the
	 * same level as the player, on the live target, on the server thread. The player must be
	 * connected, alive, not in instabuild or spectator mode, and listed as this instance.
	 */
	private static boolean nativeBrawlingLocal(ServerPlayer player, Entity target,
		Execution execution) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		return execution != null && state != null && state.execution == execution
			&& !execution.brawlingInvocationInvalid
			&& execution.authorized && execution.profile == HeavyAttackRules.FIST
			&& execution.pending.heavyBrawling != null && execution.brawlingImpact != null
			&& execution.pending.level == player.level()
			&& execution.targetId.equals(target.getUUID())
			&& target.level() == player.level() && target.isAlive() && !target.isRemoved()
			&& player.level().getEntity(target.getUUID()) == target
			&& player.level().getServer().isSameThread()
			&& player.isAlive() && !player.isRemoved() && !player.getAbilities().instabuild
			&& !player.isSpectator() && !player.hasDisconnected()
			&& player.connection != null && player.connection.player == player
			&& player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player;
	}

	/**
	 * Checked once cheaply, then again after revalidating the pending attack. Completion of the
	 * gate is the final step. Exceptions count as not confirmed.
	 */
	static boolean confirmBrawlingInvocation(ServerPlayer player, Entity target, Object token,
		NormalMeleePaymentScope.Invocation invocation) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		Execution execution = state == null ? null : state.execution;
		if (execution != token || !nativeBrawlingLocal(player, target, execution)
			|| !NormalMeleePaymentScope.ownsExecution(player, target, execution)) {
			return false;
		}
		try {
			return pendingStillValid(player, execution.pending)
				&& nativeBrawlingLocal(player, target, execution)
				&& NormalMeleePaymentScope.ownsExecution(player, target, execution)
				&& NormalMeleePaymentScope.confirmedHeavyBrawlingExecution(
					player, target, execution, invocation)
				&& execution.meleeInvocation.complete(invocation);
		} catch (LinkageError | RuntimeException uncertain) {
			return false;
		}
	}

	static void closeBrawlingInvocation(ServerPlayer player, Object token, boolean confirmed) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		Execution execution = state == null ? null : state.execution;
		if (execution != token || execution == null
				|| execution.pending.heavyBrawling == null) {
			return;
		}
		// Closing without confirmation also invalidates the brawling invocation, so nothing later
		// can pay through it.
		if (!confirmed) {
			invalidateBrawlingInvocation(player, token);
		}
		execution.meleeInvocation.close();
	}

	/**
	 * Without a scoped heavy execution, a confirmed ordinary quote gets a ratio of 1.0. A heavy
	 * execution must be the current one, authorized, melee-quoted, on this target and still valid.
	 */
	static MeleeContext meleeContext(ServerPlayer player, Entity target,
		NormalMeleePaymentScope.Invocation invocation) {
		Object scoped = NormalMeleePaymentScope.execution(player, target, invocation);
		if (scoped == null) {
			MeleeSkillConsumer.Quote capability =
				NormalMeleePaymentScope.confirmedQuote(player, target, invocation);
			return capability == null ? null : new MeleeContext(null, capability, 1.0D, invocation);
		}
		RuntimeState state = RUNTIMES.get(player.getUUID());
		Execution execution = state == null ? null : state.execution;
		if (execution != scoped || !execution.authorized
				|| !execution.targetId.equals(target.getUUID())
				|| execution.pending.melee.isEmpty()
				|| !pendingStillValid(player, execution.pending)) {
			return null;
		}
		MeleeSkillConsumer.Quote capability = execution.pending.melee.get();
		return new MeleeContext(execution, capability,
				capability.reference().powerEntityMultiplier(), invocation);
	}

	/**
	 * Heavy brawling executions need a payment context. Other scoped executions need a melee
	 * context. Unscoped strikes are always permitted here.
	 */
	static boolean meleeStrikePermitted(ServerPlayer player, Entity target,
		NormalMeleePaymentScope.Invocation invocation) {
		Object scoped = NormalMeleePaymentScope.execution(player, target, invocation);
		RuntimeState state = RUNTIMES.get(player.getUUID());
		return scoped != null && state != null && scoped == state.execution
				&& state.execution.pending.heavyBrawling != null
				? heavyBrawlingPayment(player, target, invocation) != null
				: scoped == null || meleeContext(player, target, invocation) != null;
	}

	/**
	 * Compares a fresh context with the given one by identity and exact ratio, and rechecks the
	 * quote against the current main-hand item.
	 */
	static boolean sameMeleeContext(ServerPlayer player, Entity target, MeleeContext context) {
		MeleeContext current = meleeContext(player, target, context.invocation);
		return current != null && current.execution == context.execution
			&& current.quote.equals(context.quote)
			&& current.powerRatio == context.powerRatio
			&& current.invocation == context.invocation
			&& MeleeSkillConsumer.sameQuote(player, player.getMainHandItem(), context.quote);
	}

	/**
	 * Only for plain melee-quoted heavy executions, never brawling ones. A freshly computed quote
	 * must match both the owner's recorded ranks and the context's ranks. The state, execution,
	 * hand, slot and level are rechecked last.
	 */
	static boolean sameAreaMeleeContext(ServerPlayer player, Entity target,
			MeleeContext context, HeavyKillOwnerObservationApi.View owner) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		Execution execution = state == null ? null : state.execution;
		if (owner == null || context == null || context.execution() == null
				|| execution != context.execution() || !execution.authorized
				|| !execution.targetId.equals(target.getUUID())
				|| NormalMeleePaymentScope.execution(player, target,
					context.invocation()) != execution
				|| execution.pending.melee.isEmpty()
				|| !execution.pending.melee.get().equals(context.quote())
				|| execution.pending.heavyBrawling != null
				|| execution.pending.brawling.isPresent()
				|| context.powerRatio() != context.quote().reference()
						.powerEntityMultiplier()) {
			return false;
		}
		PendingAttack pending = execution.pending;
		ItemStack current = player.getMainHandItem();
		if (!canStart(player) || player.level() != pending.level
				|| player.getInventory().getSelectedSlot() != pending.hotbarSlot
				|| current != pending.itemReference
				|| !ItemStack.matches(pending.itemSnapshot, current)
				|| pending.profile != HeavyAttackRules.resolve(current).orElse(null)) {
			return false;
		}
		MeleeSkillConsumer.Quote fresh = MeleeSkillConsumer.quote(player, current).orElse(null);
		return fresh != null
			&& fresh.reference() == context.quote().reference()
			&& fresh.snapshot().equals(owner.ranks())
			&& owner.ranks().ranks().equals(context.quote().snapshot().ranks())
			&& RUNTIMES.get(player.getUUID()) == state
			&& state.execution == execution
			&& player.getMainHandItem() == current
			&& ItemStack.matches(pending.itemSnapshot, current)
			&& player.getInventory().getSelectedSlot() == pending.hotbarSlot
			&& player.level() == pending.level
			&& canStart(player);
	}

	/**
	 * Marks the execution only when a Post damage event reports more than zero inflicted damage
	 * from a direct player hit on the target.
	 */
	private static void entityDamageApplied(LivingDamageEvent.Post event) {
		if (!(event.getSource().getEntity() instanceof ServerPlayer player)
				|| event.getSource().getDirectEntity() != player
				|| event.getInflictedDamage() <= 0.0F)
			return;
		RuntimeState state = RUNTIMES.get(player.getUUID());
		Execution execution = state == null ? null : state.execution;
		if (execution != null && execution.authorized && execution.targetId.equals(event.getEntity().getUUID()))
			execution.damageApplied = true;
	}

	private static void applyFistPowerKnockback(ServerPlayer player, LivingEntity target) {
		double deltaX = player.getX() - target.getX();
		double deltaZ = player.getZ() - target.getZ();
		double length = deltaX * deltaX + deltaZ * deltaZ;
		// Standing on top of the target: push along the look direction instead.
		if (length < 1.0E-6D) {
			Vec3 look = player.getLookAngle();
			deltaX = -look.x;
			deltaZ = -look.z;
		}
		// The push away from the player has a fixed strength of 0.45, with the player's own attack
		// as the damage source.
		target.knockback(0.45D, deltaX, deltaZ, player.damageSources().playerAttack(player), 0.0F);
	}

	/**
	 * Misses on a border hit or a block the player may not damage. Otherwise it asks NeoForge as
	 * if a dig had started, then either hands off to managed block HP or adds vanilla-style
	 * progress.
	 */
	private static void attackBlock(ServerPlayer player, RuntimeState state, BlockHitResult block,
			PendingAttack pending) {
		BlockPos position = block.getBlockPos();
		ServerLevel level = player.level();
		if (block.isWorldBorderHit() || !canDamageBlock(player, level, position)) {
			finishImpact(player, pending, HeavyAttackFeedbackPayload.Impact.MISS);
			return;
		}
		// These flags make this service's own mining listeners skip the synthetic event and let
		// `explicitMiningValidation` recognise it. They are reset in `finally` so a throwing
		// listener cannot leave them set.
		state.validatingHeavyBlock = true;
		state.validatingMiningPosition = pending.miningTarget;
		PlayerInteractEvent.LeftClickBlock startEvent;
		try {
			startEvent = CommonHooks.onLeftClickBlock(player, position, block.getDirection(),
					ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK);
		} finally {
			state.validatingMiningPosition = null;
			state.validatingHeavyBlock = false;
		}
		// A canceled event or a denied item use turns the strike into a miss.
		if (startEvent.isCanceled() || startEvent.getUseItem() == TriState.FALSE) {
			finishImpact(player, pending, HeavyAttackFeedbackPayload.Impact.MISS);
			return;
		}
		BlockState blockState = level.getBlockState(position);
		// `true` means the managed path fully handled the hit, including feedback.
		if (attackManagedBlock(player, state, block, pending, blockState, startEvent.getUseBlock()))
			return;
		// Starts from vanilla's per-tick dig progress, and the profile converts it into one
		// impact. A zero increment or an unbreakable block misses.
		float damage = blockState.getDestroyProgress(player, level, position);
		float increment = pending.profile.blockImpact(damage);
		if (increment <= 0.0F || blockState.getDestroySpeed(level, position) < 0.0F) {
			finishImpact(player, pending, HeavyAttackFeedbackPayload.Impact.MISS);
			return;
		}
		long now = level.getGameTime();
		// The tool efficiency is clamped to 0..0.75, and paid times that fraction is restored. For
		// example, paid 8 with an efficiency of 0.25 gives `exactRefund` 6 and restores 2; an
		// efficiency of 0 restores nothing.
		float preservedTool = Math.max(0.0F, Math.min(0.75F,
			ArmorCache.get(player).toolStaminaEfficiency()));
		float exactRefund = pending.paidStamina * (1.0F - preservedTool);
		if (exactRefund < pending.paidStamina) {
			StaminaService.restore(player, pending.paidStamina - exactRefund);
		}
		EnchantmentHelper.onHitBlock(level, player.getMainHandItem(), player, player,
				EquipmentSlot.MAINHAND, Vec3.atCenterOf(position), blockState,
				item -> player.onEquippedItemBroken(item, EquipmentSlot.MAINHAND));
		// The block's attack callback is skipped only when block use was explicitly denied.
		if (startEvent.getUseBlock() != TriState.FALSE) {
			blockState.attack(level, position, player);
		}
		// Accumulated progress restarts when the target, block state or tool changes.
		BlockProgress progress = state.blockProgress;
		// Any stored progress is cleared first, so the old crack overlay is removed before the new
		// target gets its own.
		if (progress == null || !progress.pos.equals(position) || progress.level != level
				|| !progress.state.equals(blockState)
				|| !ItemStack.isSameItemSameComponents(progress.tool, player.getMainHandItem())) {
			clearBlockProgress(state);
			progress = new BlockProgress(level, position.immutable(), blockState,
					player.getMainHandItem().copy(), 0.0F, now);
			state.blockProgress = progress;
			state.blockProgressOwnerId = player.getId();
		}
		// Progress is capped at 1.0. Below that, the crack stage is `floor(progress*10)` clamped
		// to 0..9, so 0.37 shows stage 3.
		progress.progress = Math.min(1.0F, progress.progress + increment);
		progress.lastHitTick = now;
		boolean destroyed = false;
		if (progress.progress >= 1.0F) {
			// The flags make `isExecutingBlockBreak` report this position during the vanilla
			// break.
			state.breakingBlock = true;
			state.breakingPos = position.immutable();
			try {
				destroyed = player.gameMode.destroyBlock(position);
			} finally {
				state.breakingBlock = false;
				state.breakingPos = null;
			}
			clearBlockProgress(state);
		} else {
			level.destroyBlockProgress(player.getId(), position,
					Math.min(9, Math.max(0, (int) (progress.progress * 10.0F))));
		}
		finishImpact(player, pending, HeavyAttackFeedbackPayload.Impact.BLOCK);
		// A louder hit sound plays when the block was destroyed.
		level.playSound(null, position, blockState.getSoundType(level, position, player).getHitSound(),
			SoundSource.BLOCKS, destroyed ? 1.0F : 0.75F, 0.72F);
	}

	/**
	 * Resolves the assembly master. An unloaded master consumes the strike as a miss. A master
	 * without an HP profile returns false, falling back to vanilla progress. Fist attacks are
	 * revalidated before damage.
	 */
	private static boolean attackManagedBlock(ServerPlayer player, RuntimeState state,
		BlockHitResult originalHit, PendingAttack pending, BlockState blockState,
		TriState blockUse) {
		ServerLevel level = player.level();
		BlockPos original = originalHit.getBlockPos();
		BlockPos master = BlockHpApi.assemblyDefinition(level, original, blockState).master();
		if (!level.isLoaded(master)) {
			finishImpact(player, pending, HeavyAttackFeedbackPayload.Impact.MISS);
			return true;
		}
		if (BlockHpProfiles.resolve(level.getBlockState(master), level, master) == null)
			return false;
		if (pending.profile == HeavyAttackRules.FIST && !pendingStillValid(player, pending)) {
			finishImpact(player, pending, HeavyAttackFeedbackPayload.Impact.MISS);
			return true;
		}
		ItemStack tool = player.getMainHandItem();
		state.breakingBlock = true;
		state.breakingPos = master;
		BlockHpApi.DamageResult result;
		try {
			// Each hit gets a fresh random UUID.
			result = HeavyMiningHarvest.hit(level, originalHit, tool, player, UUID.randomUUID());
		} finally {
			state.breakingBlock = false;
			state.breakingPos = null;
		}
		if (!result.accepted()) {
			finishImpact(player, pending, HeavyAttackFeedbackPayload.Impact.MISS);
			return true;
		}
		// A managed hit clears any vanilla-style progress, so the two kinds never accumulate
		// together.
		clearBlockProgress(state);
		float preservedTool = Math.max(0.0F, Math.min(0.75F,
			ArmorCache.get(player).toolStaminaEfficiency()));
		// Restores the same clamped tool-efficiency share of the paid stamina as the vanilla path.
		StaminaService.restore(player, pending.paidStamina * preservedTool);
		EnchantmentHelper.onHitBlock(level, tool, player, player, EquipmentSlot.MAINHAND,
			Vec3.atCenterOf(original), blockState,
			item -> player.onEquippedItemBroken(item, EquipmentSlot.MAINHAND));
		if (!result.destroyed() && blockUse != TriState.FALSE) {
			blockState.attack(level, original, player);
		}
		// Managed melee hits also spend extra durability as set by the tool's managed profile. An
		// empty hand takes none.
		int durabilityCost = BlockDamageProfiles.resolveManagedMelee(tool).durabilityCost();
		if (!tool.isEmpty() && durabilityCost > 0) {
			tool.hurtAndBreak(durabilityCost, player, InteractionHand.MAIN_HAND);
		}
		finishImpact(player, pending, HeavyAttackFeedbackPayload.Impact.BLOCK);
		level.playSound(null, original, blockState.getSoundType(level, original, player).getHitSound(),
				SoundSource.BLOCKS, result.destroyed() ? 1.0F : 0.75F, 0.72F);
		return true;
	}

	/**
	 * Damage needs everything that use needs, plus a non-air block and no adventure-mode block
	 * restriction.
	 */
	private static boolean canDamageBlock(ServerPlayer player, ServerLevel level, BlockPos position) {
		return level.isInWorldBounds(position) && level.getWorldBorder().isWithinBounds(position)
				&& player.isWithinBlockInteractionRange(position, 1.0D)
				&& !level.getBlockState(position).isAir()
				&& !level.getServer().isUnderSpawnProtection(level, position, player)
				&& level.mayInteract(player, position)
				&& !player.blockActionRestricted(level, position, player.gameMode());
	}

	private static boolean canUseBlock(ServerPlayer player, ServerLevel level, BlockPos position) {
		return level.isInWorldBounds(position) && level.getWorldBorder().isWithinBounds(position)
				&& player.isWithinBlockInteractionRange(position, 1.0D)
				&& !level.getServer().isUnderSpawnProtection(level, position, player)
				&& level.mayInteract(player, position);
	}

	/**
	 * Besides the pending and cooldown checks, the held item must not be on item cooldown and must
	 * still resolve to the same profile.
	 */
	private static boolean ready(ServerPlayer player, HeavyAttackProfile profile, RuntimeState state, long now) {
		return state.pending == null && now >= state.nextAllowedTick
				&& !player.getCooldowns().isOnCooldown(player.getMainHandItem())
				&& profile == (state.miningStartTarget == null
					? HeavyAttackRules.resolve(player.getMainHandItem()).orElse(null)
					: HeavyMiningRules.resolve(player.getMainHandItem()));
	}

	private static void finishImpact(ServerPlayer player, PendingAttack pending, HeavyAttackFeedbackPayload.Impact impact) {
		// Every impact, hit or miss, resets the vanilla attack charge. Entity hits play a
		// lower-pitched sound.
		player.resetAttackStrengthTicker();
		player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS,
				0.8F, impact == HeavyAttackFeedbackPayload.Impact.ENTITY ? 0.68F : 0.76F);
		sendFeedback(player, HeavyAttackFeedbackPayload.impact(player.getId(), pending.timing, impact));
		// Non-entity outcomes, block hits included, are reported to `meleeMissed`.
		if (impact != HeavyAttackFeedbackPayload.Impact.ENTITY)
			NonGunSpecialBookRuntime.meleeMissed(player);
	}

	/**
	 * Any attack event invalidates a debit being prepared. Normal attacks are canceled while
	 * locked, but the heavy strike's own `player.attack` passes because an execution is set.
	 */
	private static void normalEntityAttackStarted(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		RuntimeState state = RUNTIMES.get(player.getUUID());
		if (state != null && state.preparingBrawling != null) {
			state.preparingBrawling.invalidate();
		}
		if (state != null && state.execution == null && heavyInputLocked(player, state))
			event.setCanceled(true);
	}

	/**
	 * While locked, every dig action except ABORT is canceled. When not locked, a START drops
	 * accumulated heavy progress and its crack overlay.
	 */
	private static void normalMiningStarted(PlayerInteractEvent.LeftClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		RuntimeState state = RUNTIMES.get(player.getUUID());
		if (state == null)
			return;
		if (state.validatingHeavyBlock)
			return;
		if (heavyInputLocked(player, state) && event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.ABORT) {
			event.setCanceled(true);
		} else if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
			clearBlockProgress(state);
		}
	}

	/**
	 * Runs at LOWEST priority and only for uncanceled events, so it only tracks digs that really
	 * proceed. It creates state through `runtime`.
	 */
	private static void trackNormalMining(PlayerInteractEvent.LeftClickBlock event) {
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player))
			return;
		RuntimeState state = runtime(player);
		if (state.validatingHeavyBlock)
			return;
		ServerLevel level = player.level();
		BlockPos position = event.getPos().immutable();
		switch (event.getAction()) {
			case START -> {
				state.nativeMiningLevel = level;
				state.nativeMiningPos = position;
			}
			case STOP -> {
				// A finished native dig stays tracked until the block is gone or the level changes.
				if (state.nativeMiningLevel == level && position.equals(state.nativeMiningPos)
						&& state.delayedMiningPos == null) {
					state.nativeMiningPos = null;
					state.nativeMiningLevel = null;
					state.delayedMiningLevel = level;
					state.delayedMiningPos = position;
				}
			}
			case ABORT -> {
				state.nativeMiningPos = null;
				state.nativeMiningLevel = null;
			}
			default -> {
			}
		}
	}

	private static void rightClickItemWhileLocked(PlayerInteractEvent.RightClickItem event) {
		// The right-click, interaction and hand-swap handlers all cancel while the heavy input
		// lock holds. Interactions report FAIL.
		if (event.getEntity() instanceof ServerPlayer player && heavyInputLocked(player)) {
			event.setCancellationResult(InteractionResult.FAIL);
			event.setCanceled(true);
		}
	}

	private static void rightClickBlockWhileLocked(PlayerInteractEvent.RightClickBlock event) {
		if (event.getEntity() instanceof ServerPlayer player && heavyInputLocked(player)) {
			event.setCancellationResult(InteractionResult.FAIL);
			event.setCanceled(true);
		}
	}

	private static void entityInteractWhileLocked(PlayerInteractEvent.EntityInteract event) {
		if (event.getEntity() instanceof ServerPlayer player && heavyInputLocked(player)) {
			event.setCancellationResult(InteractionResult.FAIL);
			event.setCanceled(true);
		}
	}

	private static void swapHandsWhileLocked(LivingSwapItemsEvent.Hands event) {
		if (event.getEntity() instanceof ServerPlayer player && heavyInputLocked(player))
			event.setCanceled(true);
	}

	static boolean heavyInputLocked(ServerPlayer player) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		return state != null && heavyInputLocked(player, state);
	}

	/**
	 * Locked while a windup is pending and until the cooldown tick is reached.
	 */
	private static boolean heavyInputLocked(ServerPlayer player, RuntimeState state) {
		return state.pending != null || player.level().getGameTime() < state.nextAllowedTick;
	}

	public static boolean swingLocked(ServerPlayer player) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		return state != null && heavyInputLocked(player, state);
	}

	public static boolean nativeMiningActive(ServerPlayer player) {
		RuntimeState state = RUNTIMES.get(player.getUUID());
		return state != null && nativeMiningInProgress(player, state);
	}

	private static boolean nativeMiningInProgress(ServerPlayer player, RuntimeState state) {
		// Expires stale entries first, so a dig whose block is gone no longer blocks.
		expireNativeMining(player, state);
		return state.nativeMiningPos != null || state.delayedMiningPos != null;
	}

	private static void expireNativeMining(ServerPlayer player, RuntimeState state) {
		// A tracked dig ends when the player changed level or its block became air.
		if (state.nativeMiningPos != null && (state.nativeMiningLevel != player.level()
				|| state.nativeMiningLevel.getBlockState(state.nativeMiningPos).isAir())) {
			state.nativeMiningPos = null;
			state.nativeMiningLevel = null;
		}
		if (state.delayedMiningPos != null && (state.delayedMiningLevel != player.level()
				|| state.delayedMiningLevel.getBlockState(state.delayedMiningPos).isAir())) {
			state.delayedMiningPos = null;
			state.delayedMiningLevel = null;
		}
	}

	/**
	 * Drops the pending attack and witness and tells the client. Stamina already paid is not
	 * touched here.
	 */
	private static void cancelPending(ServerPlayer player, RuntimeState state) {
		PendingAttack pending = state.pending;
		if (pending == null)
			return;
		state.pending = null;
		state.pendingProvider = null;
		sendFeedback(player, HeavyAttackFeedbackPayload.cancel(player.getId(), pending.timing));
	}

	/**
	 * Goes to the player and to everyone tracking the player, so others see the windup and impact.
	 */
	private static void sendFeedback(ServerPlayer player, HeavyAttackFeedbackPayload payload) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
	}

	private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		RuntimeState state = RUNTIMES.remove(event.getEntity().getUUID());
		if (state != null)
			clearBlockProgress(state);
	}

	private static void serverTick(ServerTickEvent.Post event) {
		// Removes state through the iterator for players no longer online, after clearing their
		// crack overlay.
		Iterator<Map.Entry<UUID, RuntimeState>> iterator = RUNTIMES.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, RuntimeState> entry = iterator.next();
			RuntimeState state = entry.getValue();
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
			if (player == null) {
				clearBlockProgress(state);
				iterator.remove();
				continue;
			}
			PendingAttack pending = state.pending;
			if (pending != null) {
				// Validity is checked before the impact time, so a change on the impact tick
				// cancels rather than strikes.
				if (!pendingStillValid(player, pending))
					cancelPending(player, state);
				else if (player.level().getGameTime() >= pending.impactTick)
					executePending(player, state, pending);
			}
			expireNativeMining(player, state);
			BlockProgress progress = state.blockProgress;
			// Progress expires on a level change, after the timeout, or when the block state
			// differs from the one recorded.
			if (progress != null && (player.level() != progress.level
					|| player.level().getGameTime() - progress.lastHitTick > BLOCK_PROGRESS_TIMEOUT_TICKS
					|| !progress.level.getBlockState(progress.pos).equals(progress.state)))
				clearBlockProgress(state);
		}
	}

	private static RuntimeState runtime(ServerPlayer player) {
		return RUNTIMES.computeIfAbsent(player.getUUID(), id -> new RuntimeState());
	}

	/**
	 * `Integer.MIN_VALUE` marks "no owner". Stage -1 removes the crack overlay for that entity id.
	 */
	private static void clearBlockProgress(RuntimeState state) {
		if (state.blockProgress != null) {
			int actor = state.blockProgressOwnerId;
			if (actor != Integer.MIN_VALUE) {
				state.blockProgress.level.destroyBlockProgress(actor, state.blockProgress.pos, -1);
			}
			state.blockProgress = null;
			state.blockProgressOwnerId = Integer.MIN_VALUE;
		}
	}

	private static void notifyNoStamina(ServerPlayer player, RuntimeState state, long now, float cost) {
		// Both messages share one 20-tick throttle. For example, last shown at 100, now 115 is
		// suppressed and 120 is shown. The cost shown is rounded up, so 4.2 shows as 5.
		if (state.lastFeedbackTick != Long.MIN_VALUE && now - state.lastFeedbackTick < 20L)
			return;
		state.lastFeedbackTick = now;
		player.sendOverlayMessage(Component.translatable(
				"message.b7_survival.heavy_attack.no_stamina", (int) Math.ceil(cost)));
	}

	private static void notifyNotReady(ServerPlayer player, RuntimeState state, long now) {
		if (state.lastFeedbackTick != Long.MIN_VALUE && now - state.lastFeedbackTick < 20L)
			return;
		state.lastFeedbackTick = now;
		player.sendOverlayMessage(Component.translatable("message.b7_survival.heavy_attack.not_ready"));
	}

	/**
	 * True only for the synthetic START event that `attackBlock` fires for a mining-started attack
	 * at its target. Ordinary attacks leave the validation position null, so they never match.
	 */
	public static boolean explicitMiningValidation(PlayerInteractEvent.LeftClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| event.getLevel() != player.level()
				|| event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
				|| !player.level().getServer().isSameThread()) {
			return false;
		}
		RuntimeState state = RUNTIMES.get(player.getUUID());
		return state != null && state.validatingHeavyBlock
				&& event.getPos().equals(state.validatingMiningPosition);
	}

	/**
	 * Uses the item on the block first. Mining only starts if that use PASSes, the hand and block
	 * state are unchanged and the block is damageable. Items with a heavy profile must also PASS
	 * air use. The start target is visible to `ready` and `beginPrepared` only during `begin`.
	 */
	private static void useOrStartMining(ServerPlayer player, RuntimeState state,
			StartHand hand, HeavyAttackProfile startProfile, BlockHitResult block) {
		ServerLevel level = player.level();
		BlockPos position = block.getBlockPos().immutable();
		if (!canUseBlock(player, level, position))
			return;
		BlockState previous = level.getBlockState(position);
		InteractionResult use = player.gameMode.useItemOn(player, level, hand.item(),
				InteractionHand.MAIN_HAND, block);
		finishNativeBlockUse(player, hand.item(), block, use);
		if (use != InteractionResult.PASS || !hand.matches(player)
				|| level.getBlockState(position) != previous || !canDamageBlock(player, level, position))
			return;
		if (startProfile != null && tryAirUse(player) != InteractionResult.PASS)
			return;
		HeavyAttackProfile mining = HeavyMiningRules.resolve(hand.item());
		if (mining == null || !hand.matches(player))
			return;
		state.miningStartTarget = position;
		state.miningStartState = previous;
		try {
			begin(player, mining, hand);
		} finally {
			state.miningStartTarget = null;
			state.miningStartState = null;
		}
	}

	/**
	 * `execution` is null for ordinary non-heavy attacks.
	 */
	record BrawlingContext(Object execution,
			Optional<CharacterProgressionApi.BrawlingSnapshot> snapshot, double powerRatio) {
	}

	/**
	 * Exists only during the heavy strike's `player.attack`. Listeners set its flags, and its gate
	 * controls a single payment invocation.
	 */
	private static final class Execution {
		private final UUID targetId;
		private final HeavyAttackProfile profile;
		private boolean authorized;
		private boolean damageApplied;
		private boolean brawlingInvocationInvalid;
		private final NormalMeleePaymentScope.Gate meleeInvocation = new NormalMeleePaymentScope.Gate();
		private final PendingAttack pending;
		private final HeavyBrawlingImpact brawlingImpact;
		private final CharacterProgressionApi.ProviderWitness provider;

		private Execution(UUID targetId, HeavyAttackProfile profile, PendingAttack pending,
				HeavyBrawlingImpact brawlingImpact,
				CharacterProgressionApi.ProviderWitness provider) {
			this.targetId = targetId;
			this.profile = profile;
			this.pending = pending;
			this.brawlingImpact = brawlingImpact;
			this.provider = provider;
		}
	}

	/**
	 * Captures the thread, connection, game tick and player tick at creation. It stays usable only
	 * while these still match.
	 */
	public static final class HeavyBrawlingDebit {
		private final ServerPlayer player;
		private final RuntimeState runtime;
		private final StartHand start;
		private final MeleeReference reference;
		private final Object connection;
		private final Thread thread;
		private final long tick;
		private final int playerTick;
		private final NormalMeleePaymentScope.BrawlingDebitClaim debit =
				new NormalMeleePaymentScope.BrawlingDebitClaim();
		private BrawlingSkillConsumer.PaidQuote quote;
		private CharacterProgressionApi.BrawlingSnapshot legacy;
		private float requested;
		private boolean sealed;

		private HeavyBrawlingDebit(ServerPlayer player, RuntimeState runtime,
				StartHand start, MeleeReference reference) {
			this.player = player;
			this.runtime = runtime;
			this.start = start;
			this.reference = reference;
			connection = start.connection();
			thread = Thread.currentThread();
			tick = start.level().getGameTime();
			playerTick = player.tickCount;
		}

		// The debit only holds on the same thread, connection and hand; when prepared, also within the starting tick.
		private boolean local(boolean prepared) {
			// It also requires no instabuild, an empty hand or a single-item stack, and, when
			// prepared, that this debit is still the one published in `preparingBrawling`.
			return debit.valid() && Thread.currentThread() == thread
					&& RUNTIMES.get(player.getUUID()) == runtime && start.matches(player)
					&& canStart(player) && !player.getAbilities().instabuild
					&& player.connection == connection && player.connection != null
					&& player.connection.player == player && !player.hasDisconnected()
					&& (start.snapshot().isEmpty() || start.item().getCount() == 1)
					&& (!prepared || runtime.preparingBrawling == this
							&& start.level().getGameTime() == tick
							&& player.tickCount == playerTick);
		}

		/**
		 * Reads the ranks before and after the profile and brawling snapshots. It returns a quote
		 * only if the two rank reads agree, the revisions line up, the bare-hands rank equals the
		 * frozen snapshot's rank and the held reference is unchanged. Any fault yields null.
		 */
		private BrawlingSkillConsumer.PaidQuote observe(boolean prepared) {
			if (legacy == null || !local(prepared))
				return null;
			try {
				Optional<CharacterSkillRanks.Snapshot> beforeRanks =
						CharacterProgressionApi.skillRanksSnapshot(start.level().getServer(),
								player.getUUID());
				if (beforeRanks.isEmpty() || !local(prepared))
					return null;
				Optional<CharacterProgressionApi.Snapshot> profile =
						CharacterProgressionApi.snapshot(player.getUUID());
				if (profile.isEmpty() || !local(prepared))
					return null;
				Optional<CharacterProgressionApi.BrawlingSnapshot> brawling =
						BrawlingSkillConsumer.snapshot(player);
				if (brawling.isEmpty() || !local(prepared))
					return null;
				Optional<CharacterSkillRanks.Snapshot> afterRanks =
						CharacterProgressionApi.skillRanksSnapshot(start.level().getServer(),
								player.getUUID());
				MeleeReference current = BrawlingSkillConsumer.reference(player.getMainHandItem());
				return afterRanks.isEmpty() || !beforeRanks.equals(afterRanks) || !local(prepared)
						|| current != reference || !brawling.get().equals(legacy)
						|| afterRanks.get().ownerRevision() != profile.get().revision()
						|| legacy.ownerRevision() != afterRanks.get().ownerRevision()
						|| legacy.rank() != afterRanks.get().rank(CharacterSkillRanks.Role.BARE_HANDS)
								? null : new BrawlingSkillConsumer.PaidQuote(reference,
										new CombatRecoveryRules.Observation(afterRanks.get(), profile.get()));
			} catch (LinkageError | RuntimeException observationFault) {
				return null;
			}
		}

		private void freeze(Optional<CharacterProgressionApi.BrawlingSnapshot> offered) {
			legacy = offered.orElse(null);
			quote = observe(true);
		}

		/**
		 * Succeeds only if a fresh observation equals the frozen quote and locality still holds
		 * afterwards.
		 */
		private boolean sameQuote(boolean prepared) {
			if (quote == null || !local(prepared))
				return false;
			BrawlingSkillConsumer.PaidQuote current = observe(prepared);
			return quote.equals(current) && local(prepared);
		}

		/**
		 * A cost can be sealed only once, and must be finite, non-negative and priced under an
		 * unchanged quote.
		 */
		private boolean sealCost(float cost) {
			if (sealed || !Float.isFinite(cost) || cost < 0.0F || !sameQuote(true))
				return false;
			requested = cost;
			sealed = true;
			return true;
		}

		private boolean confirm(float paid) {
			return sealed && sameQuote(true) && debit.confirm(this, requested, paid);
		}

		private void invalidate() {
			debit.invalidate();
		}
	}

	record HeavyBrawlingImpact(HeavyBrawlingReceipt gross, float adjustedCost,
		float requestedRefund, float restoredStamina) {
	}

	record HeavyBrawlingPaymentContext(Object execution, HeavyBrawlingImpact impact,
		NormalMeleePaymentScope.Invocation invocation) {
		HeavyBrawlingPaymentContext(Object execution, HeavyBrawlingImpact impact) {
			this(execution, impact, null);
		}
	}

	/**
	 * Both gross amounts are taken from the debit's sealed requested cost when the pending attack
	 * is created.
	 */
	public static final class HeavyBrawlingReceipt {
		private final HeavyBrawlingDebit capability;
		private final BrawlingSkillConsumer.PaidQuote quote;
		private final float grossRequested;
		private final float grossPaid;

		private HeavyBrawlingReceipt(HeavyBrawlingDebit capability) {
			this.capability = capability;
			quote = capability.quote;
			grossRequested = capability.requested;
			grossPaid = capability.requested;
		}

		public BrawlingSkillConsumer.PaidQuote quote() {
			return quote;
		}

		public float grossRequested() {
			return grossRequested;
		}

		public float grossPaid() {
			return grossPaid;
		}
	}

	record MeleeContext(Object execution, MeleeSkillConsumer.Quote quote, double powerRatio,
		NormalMeleePaymentScope.Invocation invocation) {
	}

	/**
	 * The mining target and state are set right after construction. They stay null for ordinary
	 * attacks and switch validation to the mining rules.
	 */
	private static final class PendingAttack {
		private final HeavyAttackProfile profile;
		private final HeavyAttackProfile timing;
		private final ServerLevel level;
		private final ItemStack itemReference;
		private final ItemStack itemSnapshot;
		private final int hotbarSlot;
		private final long impactTick;
		private final float paidStamina;
		private final Optional<CharacterProgressionApi.BrawlingSnapshot> brawling;
		private final Optional<MeleeSkillConsumer.Quote> melee;
		private final HeavyBrawlingReceipt heavyBrawling;
		private BlockPos miningTarget;
		private BlockState miningState;

		private PendingAttack(HeavyAttackProfile profile, HeavyAttackProfile timing, ServerLevel level,
				ItemStack itemReference, ItemStack itemSnapshot, int hotbarSlot, long impactTick,
				float paidStamina,
				Optional<CharacterProgressionApi.BrawlingSnapshot> brawling,
				Optional<MeleeSkillConsumer.Quote> melee,
				HeavyBrawlingReceipt heavyBrawling) {
			this.profile = profile;
			this.timing = timing;
			this.level = level;
			this.itemReference = itemReference;
			this.itemSnapshot = itemSnapshot;
			this.hotbarSlot = hotbarSlot;
			this.impactTick = impactTick;
			this.paidStamina = paidStamina;
			this.brawling = brawling;
			this.melee = melee;
			this.heavyBrawling = heavyBrawling;
		}
	}

	/**
	 * `tool` is a copy, so later changes to the held stack are detected by comparing components.
	 */
	private static final class BlockProgress {
		private final ServerLevel level;
		private final BlockPos pos;
		private final BlockState state;
		private final ItemStack tool;
		private float progress;
		private long lastHitTick;

		private BlockProgress(ServerLevel level, BlockPos pos, BlockState state, ItemStack tool, float progress,
				long lastHitTick) {
			this.level = level;
			this.pos = pos;
			this.state = state;
			this.tool = tool;
			this.progress = progress;
			this.lastHitTick = lastHitTick;
		}
	}

	/**
	 * `nextAllowedTick` starts at 0, so a fresh state is never on cooldown.
	 */
	private static final class RuntimeState {
		private long nextAllowedTick;
		private long lastRequestTick = Long.MIN_VALUE;
		private long lastFeedbackTick = Long.MIN_VALUE;
		private PendingAttack pending;
		private CharacterProgressionApi.ProviderWitness pendingProvider;
		private Execution execution;
		private HeavyBrawlingDebit preparingBrawling;
		private BlockProgress blockProgress;
		private int blockProgressOwnerId = Integer.MIN_VALUE;
		private boolean validatingHeavyBlock;
		private boolean breakingBlock;
		private BlockPos breakingPos;
		private ServerLevel nativeMiningLevel;
		private BlockPos nativeMiningPos;
		private ServerLevel delayedMiningLevel;
		private BlockPos delayedMiningPos;
		private BlockPos miningStartTarget;
		private BlockState miningStartState;
		private BlockPos validatingMiningPosition;
	}

	/**
	 * `item` is the live stack for identity checks and `snapshot` its copy for content checks.
	 */
	private record StartHand(ServerLevel level, ItemStack item, ItemStack snapshot, int slot, boolean creative,
			Object connection, boolean instabuild,
			CharacterProgressionApi.ProviderWitness provider) {
		static StartHand capture(ServerPlayer player) {
			CharacterProgressionApi.ProviderWitness provider = witness();
			ItemStack item = player.getMainHandItem();
			return new StartHand(player.level(), item, item.copy(),
					player.getInventory().getSelectedSlot(), player.isCreative(), player.connection,
					player.getAbilities().instabuild, provider);
		}

		private static CharacterProgressionApi.ProviderWitness witness() {
			// Returns null when the progression API class or method is missing at runtime.
			try {
				return CharacterProgressionApi.providerWitness();
			} catch (NoClassDefFoundError | NoSuchMethodError ignored) {
				return null;
			}
		}

		/**
		 * Requires the server thread, the same listed player instance, level, creative flag and
		 * slot, the same stack instance (or a still empty hand) and equal contents.
		 */
		boolean matches(ServerPlayer player) {
			MinecraftServer server = level.getServer();
			ItemStack current = player.getMainHandItem();
			return server.isSameThread() && !player.isRemoved()
					&& server.getPlayerList().getPlayer(player.getUUID()) == player
					&& player.level() == level && player.isCreative() == creative
					&& player.getInventory().getSelectedSlot() == slot
					&& (snapshot.isEmpty() ? current.isEmpty() : current == item)
					&& ItemStack.matches(snapshot, current);
		}
	}
}
