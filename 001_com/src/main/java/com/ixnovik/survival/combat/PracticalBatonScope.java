/*
 * Tracks one stun baton melee hit from the attack through damage and the item interaction that
 * follows, so the baton charge and the shock storage are written at most once per hit. capture
 * snapshots actor, target, held stack, slot, ticks and player list. primary publishes that Capture
 * in a thread-local for the attack body, and the damage hooks hand each stage to a
 * MeleePrimaryDispatch. itemInteraction then publishes it again for electricHit. Any nesting,
 * repeat or mismatch sets invalid, after which current fails and no write happens.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.compat.stun.PainStunResistance;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModDataComponents;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

/** Matches each baton landing, its charge, and its single storage write. */
public final class PracticalBatonScope {
	/**
	 * ACTIVE covers the attack body and INTERACTION covers the item interaction; both are per
	 * thread and removed in finally.
	 */
	private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();
	private static final ThreadLocal<Capture> INTERACTION = new ThreadLocal<>();

	private PracticalBatonScope() {
	}

	public static final class Capture {
		final ServerPlayer actor;
		final LivingEntity target;
		final ServerLevel level;
		final UUID owner;
		final UUID victim;
		final Object connection;
		final Object list;
		final ItemStack hand;
		final ItemStack copy;
		final int slot;
		final int actorTick;
		final int charge;
		final long tick;
		final CharacterProgressionApi.ProviderWitness witness;
		HeavyAttackService.MeleeContext payment;
		DamageSource source;
		MeleePrimaryDispatch dispatch;
		boolean succeeded;
		boolean invalid;
		boolean interacted;
		boolean nativeClaimed;

		Capture(ServerPlayer actor, LivingEntity target, CharacterProgressionApi.ProviderWitness witness) {
			this.actor = actor;
			this.target = target;
			this.witness = witness;
			level = actor.level();
			owner = actor.getUUID();
			victim = target.getUUID();
			connection = actor.connection;
			list = level.getServer().getPlayerList();
			hand = actor.getMainHandItem();
			// The copy lets current catch any change to the held stack through ItemStack.matches,
			// while hand is compared by reference.
			copy = hand.copy();
			slot = actor.getInventory().getSelectedSlot();
			actorTick = actor.tickCount;
			tick = level.getGameTime();
			charge = hand.getOrDefault(ModDataComponents.PRACTICAL_BATON_CHARGE.get(), 0);
			// Only charges 0 and 4 are valid; any other stored value spoils the capture from the
			// start.
			invalid = charge != 0 && charge != 4;
		}
	}

	public static Capture capture(ServerPlayer actor, Entity direct) {
		CharacterProgressionApi.ProviderWitness witness = CharacterProgressionApi.providerWitness();
		// Subclasses of ServerPlayer are refused, and the held item must be a single stun baton
		// aimed at another living entity in the same level.
		if (!witness.bound() || actor.getClass() != ServerPlayer.class
				|| !(direct instanceof LivingEntity target)
				|| actor.isCreative() || actor.isSpectator() || !actor.isAlive() || actor.isRemoved()
				|| actor.getMainHandItem().isEmpty() || actor.getMainHandItem().getCount() != 1
				|| MeleeReferences.forStack(actor.getMainHandItem()).orElse(null) != MeleeReferences.STUN_BATON
				|| target == actor || !target.isAlive() || target.isRemoved()
				|| target.level() != actor.level()) {
			return null;
		}
		Capture capture = new Capture(actor, target, witness);
		return current(capture) ? capture : null;
	}

	/**
	 * Rechecked at each stage, including the same game tick and player tick, so a capture never
	 * outlives the tick it was made in.
	 */
	private static boolean current(Capture capture) {
		return capture != null && !capture.invalid && capture.actor.getClass() == ServerPlayer.class
				&& capture.actor.level() == capture.level && capture.level.getServer().isSameThread()
				&& capture.actor.connection == capture.connection && capture.actor.connection != null
				&& capture.actor.connection.player == capture.actor
				&& !capture.actor.hasDisconnected() && capture.actor.isAlive() && !capture.actor.isRemoved()
				&& !capture.actor.isCreative() && !capture.actor.isSpectator()
				&& capture.owner.equals(capture.actor.getUUID()) && capture.target.level() == capture.level
				&& capture.victim.equals(capture.target.getUUID()) && !capture.target.isRemoved()
				&& capture.actor.tickCount == capture.actorTick && capture.level.getGameTime() == capture.tick
				&& capture.level.getServer().getPlayerList() == capture.list
				&& capture.level.getServer().getPlayerList().getPlayer(capture.owner) == capture.actor
				&& capture.actor.getMainHandItem() == capture.hand
				&& capture.actor.getInventory().getSelectedSlot() == capture.slot
				&& ItemStack.matches(capture.copy, capture.hand) && capture.witness.current();
	}

	public static boolean primary(Capture capture, Entity entity, DamageSource source,
			NormalMeleePaymentScope.Invocation invocation, BooleanSupplier body) {
		if (capture == null) {
			return body.getAsBoolean();
		}
		// A second primary on the same thread spoils both captures, and the body runs untracked.
		if (ACTIVE.get() != null) {
			ACTIVE.get().invalid = true;
			capture.invalid = true;
			return body.getAsBoolean();
		}
		// payment is stored even when the checks below fail; electricHit later compares the live
		// quote with it.
		capture.payment = HeavyAttackService.meleeContext(capture.actor, entity, invocation);
		// Only a plain PLAYER_ATTACK source coming directly from the actor to the captured target,
		// with a stun baton quote at an accelerated practical rank, is tracked.
		if (entity != capture.target || source == null || source.getClass() != DamageSource.class
				|| !source.is(DamageTypes.PLAYER_ATTACK) || source.getEntity() != capture.actor
				|| source.getDirectEntity() != capture.actor || capture.payment == null
				|| capture.payment.quote().reference() != MeleeReferences.STUN_BATON
				|| !PracticalBatonRules.accelerated(capture.payment.quote().snapshot()
						.rank(CharacterSkillRanks.Role.PRACTICAL_INSIGHT))
				|| !current(capture)) {
			return body.getAsBoolean();
		}
		capture.source = source;
		ACTIVE.set(capture);
		try {
			capture.succeeded = body.getAsBoolean();
			return capture.succeeded;
		} finally {
			ACTIVE.remove();
			if (capture.dispatch != null) {
				capture.dispatch.finishDispatch();
			}
		}
	}

	public static boolean dispatch(Entity entity, DamageSource source, float amount, BooleanSupplier body) {
		Capture capture = ACTIVE.get();
		if (capture == null) {
			return body.getAsBoolean();
		}
		// One damage dispatch per capture: a second, or a non-finite or non-positive amount,
		// spoils it while the damage still runs.
		if (capture.dispatch != null) {
			capture.invalid = true;
			return body.getAsBoolean();
		}
		if (!Float.isFinite(amount) || amount <= 0.0F) {
			capture.invalid = true;
			return body.getAsBoolean();
		}
		capture.dispatch = new MeleePrimaryDispatch(entity, source, amount);
		if (!capture.dispatch.dispatch(entity, source, amount, current(capture))) {
			capture.invalid = true;
			return body.getAsBoolean();
		}
		try {
			return body.getAsBoolean();
		} finally {
			capture.dispatch.finishDispatch();
		}
	}

	public static boolean livingEntry(LivingEntity target, DamageSource source, float amount, BooleanSupplier body) {
		Capture capture = ACTIVE.get();
		// Entering living damage with another target or source, or without a dispatch, spoils the
		// capture.
		boolean entered = capture != null && capture.dispatch != null && capture.target == target
				&& capture.source == source && capture.dispatch.enter(target, source, amount);
		if (capture != null && !entered) {
			capture.invalid = true;
		}
		return body.getAsBoolean();
	}

	public static boolean incoming(LivingEntity target, DamageContainer container, BooleanSupplier body) {
		Capture capture = ACTIVE.get();
		boolean entered = capture != null && capture.dispatch != null
				&& capture.dispatch.bind(target, container.getSource(), container.getOriginalDamage(), container);
		try {
			return body.getAsBoolean();
		} finally {
			if (entered) {
				capture.dispatch.leaveContainer();
			}
		}
	}

	public static void damageFinished(LivingEntity target, DamageContainer container) {
		Capture capture = ACTIVE.get();
		if (capture != null && capture.dispatch != null) {
			capture.dispatch.damageFinished(
					target, container.getSource(), container, container.getNewDamage());
		}
	}

	/**
	 * Only the first interaction with the captured target and the same held stack after a dispatch
	 * is tracked; claimControl receives whether the attack body succeeded.
	 */
	public static void itemInteraction(Capture capture, Entity target, ItemStack used, Runnable body) {
		if (capture == null || capture.dispatch == null || capture.interacted
				|| target != capture.target || used != capture.hand) {
			body.run();
			return;
		}
		capture.interacted = true;
		if (!capture.dispatch.claimControl(capture.succeeded)) {
			body.run();
			return;
		}
		Capture existing = INTERACTION.get();
		if (existing != null) {
			existing.invalid = true;
			capture.invalid = true;
			body.run();
			return;
		}
		INTERACTION.set(capture);
		try {
			body.run();
		} finally {
			INTERACTION.remove();
		}
	}

	public static void electricHit(Entity target, Runnable body) {
		Capture capture = INTERACTION.get();
		if (capture == null || capture.target != target) {
			body.run();
			return;
		}
		// Once claimed, the native body is not run for the captured target; a second electric hit
		// only spoils the capture.
		if (capture.nativeClaimed) {
			capture.invalid = true;
			return;
		}
		capture.nativeClaimed = true;
		MeleeSkillConsumer.Quote quote = MeleeSkillConsumer.quote(capture.actor, capture.hand).orElse(null);
		// A quote that differs from the one paid in primary, a changed melee context or a stale
		// capture ends the hit with no write.
		if (quote == null || !quote.equals(capture.payment.quote())
				|| !HeavyAttackService.sameMeleeContext(capture.actor, capture.target, capture.payment)
				|| !current(capture)) {
			return;
		}
		int practical = quote.snapshot().rank(CharacterSkillRanks.Role.PRACTICAL_INSIGHT);
		int shock = quote.snapshot().rank(CharacterSkillRanks.Role.SHOCK_HANDLING);
		// Charge 0 turns into 4 and the hit only stores the new charge; charge 4 turns into 0 and
		// discharges below.
		if (PracticalBatonRules.nextCharge(capture.charge, practical) == 4) {
			if (current(capture)) {
				capture.hand.set(ModDataComponents.PRACTICAL_BATON_CHARGE.get(), 4);
			}
			return;
		}
		// The callback given to PainStunResistance.electricHit clears applied; then the charge is
		// still reset but no storage is written.
		boolean[] applied = {true};
		PainStunResistance.electricHit(target, () -> applied[0] = false);
		PracticalShockStorage storage = PracticalShockStorage.active(
				capture.target, capture.actor,
				capture.level.dimension().identifier().toString(), practical, shock);
		if (!current(capture)) {
			return;
		}
		// The charge returns to 0 before the witness check, so a discharge spends it even when the
		// storage write is skipped.
		capture.hand.set(ModDataComponents.PRACTICAL_BATON_CHARGE.get(), 0);
		if (!applied[0] || !capture.witness.current()) {
			return;
		}
		capture.target.setData(ModAttachments.PRACTICAL_SHOCK.get(), storage);
	}
}
