/*
 * Charges and restores player stamina stored in the SurvivalState attachment for sprinting,
 * jumping, melee swings, missed spear stabs, ordinary block breaks and managed normal mining.
 * Every path copies the attachment into a SurvivalStateEditor, refreshes its capacity through
 * CharacterStaminaCapacity, applies the change and writes a rebuilt state back with setData. The
 * strict debit paths check player, level, selected slot, held stack, creative flag and attachment
 * identity before and after the write, and report zero paid on any drift. When stamina ends at or
 * below zero, sprinting is switched off. Proof objects tie a paid amount to the player and ticket
 * it was charged for, so the combat services can confirm payment.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.armor.ArmorCache;
import com.ixnovik.survival.combat.BrawlingSkillConsumer;
import com.ixnovik.survival.combat.HeavyAttackService;
import com.ixnovik.survival.combat.MeleeSkillConsumer;
import com.ixnovik.survival.combat.MeleeSkillRules;
import com.ixnovik.survival.combat.NormalMeleePaymentScope;
import com.ixnovik.survival.combat.SpearStabService;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.data.TimedBonusStatus;
import com.ixnovik.survival.motor.MotorFuel;
import com.ixnovik.survival.motor.MotorToolService;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.specialbook.FieldBookRuntime;
import com.ixnovik.survival.specialbook.NonGunSpecialBookRuntime;
import com.ixnovik.survival.specialbook.SpecialBookEffectKind;
import com.ixnovik.survival.specialbook.ThemedBookContext;
import com.ixnovik.survival.specialbook.ThemedBookRules;
import com.ixnovik.survival.weaponmod.WeaponModRules;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.event.entity.living.LivingEvent;
import de.calsator.neofab.neoforge.event.entity.player.AttackEntityEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;

import org.jspecify.annotations.Nullable;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class StaminaService {
	private StaminaService() {
	}

	/**
	 * Refuses only when stamina is already non-positive or not finite, so a single charge can push
	 * stamina below zero. The caller owns the editor and must write it back. The regen delay is
	 * raised to at least one tick and is never shortened.
	 */
	static boolean spendSprint(SurvivalStateEditor st, float amount) {
		if (st.stamina <= 0.0f || !Float.isFinite(st.stamina)) {
			return false;
		}
		st.stamina -= ReferenceStaminaRules.sprintCost(amount);
		st.staminaRegenDelay = Math.max(st.staminaRegenDelay, 1);
		return true;
	}

	/**
	 * Only server-side players pay. The route-finding quote starts from a base cost of 7.0 and is
	 * closed by try-with-resources once the charge has been attempted. The regen delay is 24
	 * ticks.
	 */
	public static void jumped(LivingEvent.LivingJumpEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		ThemedBookContext.Frame context = ThemedBookContext.capture(player);
		try (RouteFindingJumpCost.Quote routeOwnership = RouteFindingJumpCost.capture(player, 7.0f)) {
			spend(player, routeOwnership.amount(), 24, context, routeOwnership);
		}
	}

	/**
	 * Sequence: reserve a spear hit, price the swing, open a payment ticket, let the special-book
	 * runtime adjust the price, then debit and confirm. Any step that fails, or any change in
	 * hand, slot, target or level, cancels the attack.
	 */
	public static void attacked(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled() || HeavyAttackService.isExecutingEntityAttack(player, event.getTarget())) {
			return;
		}
		ServerLevel level = player.level();
		ItemStack hand = player.getMainHandItem();
		// The snapshot is compared against the live hand after each external call to detect a
		// swapped or altered stack.
		ItemStack copy = hand.copy();
		int slot = player.getInventory().getSelectedSlot();
		boolean creative = player.getAbilities().instabuild;
		Entity target = event.getTarget();
		Level targetLevel = target.level();
		if (!SpearStabService.reserveStabHit(player, target, hand)) {
			event.setCanceled(true);
			return;
		}
		// A value above 0.9 selects the full-strength price (9 instead of 4 for an unreferenced
		// item) and a 30-tick rather than 18-tick regen delay.
		float reach = player.getAttackStrengthScale(0.0f);
		float cost = swingCost(hand, reach);
		// With no ticket, or a ticket that is not brawling, BrawlingSkillConsumer.normalCost
		// adjusts the price. A ticket then applies its own cost() on top. For example, a null
		// ticket gets only the normalCost adjustment.
		NormalMeleePaymentScope.Ticket payment = NormalMeleePaymentScope.begin(player, target, hand);
		if (payment != null) {
			if (!payment.brawling()) {
				cost = BrawlingSkillConsumer.normalCost(player, hand, cost);
			}
		} else {
			cost = BrawlingSkillConsumer.normalCost(player, hand, cost);
		}
		if (payment != null) {
			cost = payment.cost(cost);
		}
		// The returned value, not cost, is what is charged. It must be finite and non-negative or
		// the attack is cancelled.
		float blockCost = NonGunSpecialBookRuntime.prepareMeleeAttack(player, target, reach, cost);
		// Rechecked after the book hook because that call could change the ticket, stab state,
		// hand or target.
		if (!NormalMeleePaymentScope.current(payment) || !NormalMeleePaymentScope.brawlingAttemptCurrent(player, target) || !SpearStabService.stabHitAdmitted(player, target, hand) || !Float.isFinite(blockCost) || blockCost < 0.0f || !normalSwingContext(player, level, hand, copy, slot, creative) || event.getTarget() != target || target.level() != targetLevel || event.isCanceled()) {
			event.setCanceled(true);
			return;
		}
		float payableCost = spendSwingFull(player, blockCost, reach > 0.9f ? 30 : 18, payment);
		// Recorded even when nothing was paid, for example in creative mode.
		NonGunSpecialBookRuntime.recordMeleeStaminaSpend(player, payableCost);
		// Creative players pay 0, so the shortfall test applies only outside creative. For others,
		// any amount below blockCost cancels the hit.
		if (!NormalMeleePaymentScope.confirm(payment, blockCost, payableCost) || !SpearStabService.stabHitCurrent(player, target, hand) || !normalSwingContext(player, level, hand, copy, slot, creative) || event.getTarget() != target || target.level() != targetLevel || event.isCanceled() || !creative && (!Float.isFinite(payableCost) || payableCost < blockCost)) {
			event.setCanceled(true);
		}
	}

	/**
	 * Returns true when the miss is settled: creative players and zero-cost misses settle for
	 * free. Otherwise the full brawling price must be debited. A null or differing confirmed quote
	 * returns false without charging.
	 */
	public static boolean missedStab(ServerPlayer player, ItemStack hand, ItemStack copy, Optional<MeleeSkillConsumer.Quote> confirmed, float reach) {
		StabMissContext staminaContext = StabMissContext.bind(player, hand, copy);
		if (staminaContext == null) {
			return false;
		}
		if (staminaContext.creative) {
			return true;
		}
		float cost = swingCost(staminaContext.copy, reach);
		Optional<MeleeSkillConsumer.Quote> authoritativeBrawling = MeleeSkillConsumer.quote(player, hand);
		if (confirmed == null || !authoritativeBrawling.equals(confirmed) || !staminaContext.current() || !SpearStabService.stabMissCurrent(player)) {
			return false;
		}
		// With no brawling quote, the plain swing cost is charged unchanged.
		float brawlingCost = authoritativeBrawling.map(quote -> quote.cost(cost, false)).orElse(cost);
		if (!Float.isFinite(brawlingCost) || brawlingCost < 0.0f) {
			return false;
		}
		if (brawlingCost == 0.0f) {
			return true;
		}
		float paid = spendMissedStab(staminaContext, authoritativeBrawling, brawlingCost, reach > 0.9f ? 30 : 18);
		// spendMissedStab returns either the whole amount or 0, so this is true only on a full
		// debit.
		return paid >= brawlingCost;
	}

	/**
	 * Performs an all-or-nothing debit on a copy of the attachment, then commits it as a
	 * compare-and-set. The previous value returned by setData must be the instance that was read,
	 * and a re-read must return the new instance; otherwise 0 is reported.
	 */
	private static float spendMissedStab(StabMissContext context, Optional<MeleeSkillConsumer.Quote> authoritativeBrawling, float amount, int regenDelay) {
		ServerPlayer player = context.player;
		if (!Float.isFinite(amount) || amount <= 0.0f || context.creative || !context.current()) {
			return 0.0f;
		}
		AttachmentType<SurvivalState> type = ModAttachments.SURVIVAL_STATE.get();
		SurvivalState originalState = player.getExistingDataOrNull(type);
		if (originalState == null) {
			return 0.0f;
		}
		SurvivalStateEditor editor = new SurvivalStateEditor(originalState);
		CharacterStaminaCapacity.refresh(player, editor);
		// The quote is taken again so a skill or item change made during capacity refresh aborts
		// the charge.
		if (!MeleeSkillConsumer.quote(player, context.hand).equals(authoritativeBrawling) || !context.current() || player.getExistingDataOrNull(type) != originalState || !SpearStabService.stabMissCurrent(player) || !spendSwingFull(editor, amount, regenDelay)) {
			return 0.0f;
		}
		SurvivalState updated = editor.build();
		if (!context.current() || !SpearStabService.stabMissCurrent(player) || player.getExistingDataOrNull(type) != originalState || player.setData(type, updated) != originalState || player.getExistingDataOrNull(type) != updated) {
			return 0.0f;
		}
		if (updated.stamina() <= 0.0f) {
			player.setSprinting(false);
		}
		return amount;
	}

	/**
	 * Skips breaks that another path already paid for or that must not be charged: protection
	 * probes, paid door kicks, paid managed mining, heavy-attack breaks and motor-tool cutting.
	 * This path uses the lenient spend, so it can overdraw. Example: bare hand with a weapon-mod
	 * factor of 1 and efficiency 0.1 gives 4 × 0.9 = 3.6.
	 */
	public static void mined(BreakBlockEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayer player) || event.isCanceled()) {
			return;
		}
		if (BlockHpApi.isProtectionProbe(event)) {
			return;
		}
		if (PaidDoorKickShatter.matches(event)) {
			return;
		}
		if (BlockHpApi.isPaidNormalMiningBreak(event)) {
			return;
		}
		if (HeavyAttackService.isExecutingBlockBreak(player, event.getPos())) {
			return;
		}
		if (MotorToolService.isCutting(player)) {
			return;
		}
		float cost = blockCost(player.getMainHandItem()) * (1.0f - ArmorCache.get(player).toolStaminaEfficiency());
		spend(player, cost, 22);
	}

	/**
	 * Returns REJECTED_BEFORE_DEBIT while nothing has been written, UNAFFORDABLE when the rules
	 * say stamina is short, PAID when the write and every later check hold, and UNCONFIRMED once
	 * the write has started but could not be verified.
	 */
	static BlockHpApi.NormalMiningDebitResult debitNormalMining(ServerPlayer player, ServerLevel level, ItemStack expectedHand, int selectedSlot) {
		// Once the state write has begun, failures can no longer be reported as a clean rejection.
		boolean writeStarted = false;
		try {
			// Exempt stacks and motor-fuel items are never debited here.
			if (BlockHpApi.managedMiningExempt(expectedHand) || MotorFuel.kind(expectedHand) != null) {
				return BlockHpApi.NormalMiningDebitResult.REJECTED_BEFORE_DEBIT;
			}
			if (!normalMiningContext(player, level, expectedHand, selectedSlot)) {
				return BlockHpApi.NormalMiningDebitResult.REJECTED_BEFORE_DEBIT;
			}
			AttachmentType<SurvivalState> type = ModAttachments.SURVIVAL_STATE.get();
			if (!player.hasData(type)) {
				return BlockHpApi.NormalMiningDebitResult.REJECTED_BEFORE_DEBIT;
			}
			ItemStack copy = expectedHand.copy();
			float toolEfficiency = ArmorCache.get(player).toolStaminaEfficiency();
			float base = blockCost(copy);
			// Skill rank only counts for references accepted by supportsNormalMiningSkill.
			Optional<MeleeSkillConsumer.Quote> quote = MeleeSkillConsumer.quote(player, expectedHand).filter(value -> supportsNormalMiningSkill(value.reference()));
			// Out-of-range efficiency is turned into a rejection here; toolMiningCost would throw
			// for the same input.
			if (!Float.isFinite(toolEfficiency) || toolEfficiency < 0.0f || toolEfficiency > 0.20f) {
				return BlockHpApi.NormalMiningDebitResult.REJECTED_BEFORE_DEBIT;
			}
			// Without a qualifying quote the cost uses rank 0.
			float costBeforeWeaponModifiers = toolMiningCost(base, quote.map(MeleeSkillConsumer.Quote::rank).orElse(0), toolEfficiency);
			// The field book may replace the computed cost, so this value is what the rules are
			// asked to afford.
			float selected = FieldBookRuntime.miningStaminaCost(player, copy, costBeforeWeaponModifiers);
			var vitals = CharacterProgressionApi.vitalsSnapshot(level.getServer(), player.getUUID());
			// Revalidated because the cost and vitals calls run other code. A skill quote that was
			// present must still be equal.
			if (!normalMiningContext(player, level, expectedHand, selectedSlot) || !ItemStack.matches(copy, player.getMainHandItem()) || !player.hasData(type) || quote.isPresent() && MeleeSkillConsumer.quote(player, expectedHand).filter(quote.get()::equals).isEmpty()) {
				return BlockHpApi.NormalMiningDebitResult.REJECTED_BEFORE_DEBIT;
			}
			SurvivalState current = player.getData(type);
			NormalMiningDebitRules.Decision decision = NormalMiningDebitRules.prepare(current, vitals, selected);
			if (decision.code() == NormalMiningDebitRules.Code.UNAFFORDABLE) {
				return BlockHpApi.NormalMiningDebitResult.UNAFFORDABLE;
			}
			if (decision.code() != NormalMiningDebitRules.Code.READY) {
				return BlockHpApi.NormalMiningDebitResult.REJECTED_BEFORE_DEBIT;
			}
			SurvivalState next = decision.after().orElseThrow();
			// Last chance to reject cleanly; after this point a failure means stamina may already
			// have been written.
			if (!normalMiningContext(player, level, expectedHand, selectedSlot) || player.getMainHandItem().getCount() != copy.getCount()) {
				return BlockHpApi.NormalMiningDebitResult.REJECTED_BEFORE_DEBIT;
			}
			writeStarted = true;
			// Compare-and-set: the replaced value must be the state the decision was built from.
			if (player.setData(type, next) != current || player.getData(type) != next) {
				return BlockHpApi.NormalMiningDebitResult.UNCONFIRMED;
			}
			if (next.stamina() <= 0.0f) {
				player.setSprinting(false);
			}
			// Post-write confirmation. Because the debit already happened, any mismatch is
			// reported as UNCONFIRMED, not as a rejection.
			return normalMiningContext(player, level, expectedHand, selectedSlot) && ItemStack.matches(copy, player.getMainHandItem()) && player.getData(type) == next && (quote.isEmpty() || MeleeSkillConsumer.quote(player, expectedHand).filter(quote.get()::equals).isPresent()) && normalMiningContext(player, level, expectedHand, selectedSlot) && ItemStack.matches(copy, player.getMainHandItem()) && player.getData(type) == next ? BlockHpApi.NormalMiningDebitResult.PAID : BlockHpApi.NormalMiningDebitResult.UNCONFIRMED;
		} catch (RuntimeException exception) {
			DtcSurvivalMod.LOGGER.warn("Normal mining stamina debit failed (writeStarted={})", writeStarted, exception);
			// writeStarted decides whether an exception can still be treated as a clean rejection.
			return writeStarted ? BlockHpApi.NormalMiningDebitResult.UNCONFIRMED : BlockHpApi.NormalMiningDebitResult.REJECTED_BEFORE_DEBIT;
		}
	}

	/**
	 * Accepts the three named references, or any reference whose melee role is TOOL_DRIVE.
	 */
	static boolean supportsNormalMiningSkill(@Nullable MeleeReference reference) {
		return reference == MeleeReferences.PIPE_BATON || reference == MeleeReferences.STUN_BATON || reference == MeleeReferences.SALVAGE_WRENCH || MeleeSkillRules.role(reference).orElse(null) == CharacterSkillRanks.Role.TOOL_DRIVE;
	}

	/**
	 * Efficiency must lie in [0, 0.20]. Example: if MeleeSkillRules.stamina returns 6 and
	 * efficiency is 0.2, the cost is 6 × 0.8 = 4.8.
	 */
	static float toolMiningCost(float baseCost, int rank, float efficiency) {
		if (!Float.isFinite(efficiency) || efficiency < 0.0f || efficiency > 0.20f) {
			throw new IllegalArgumentException("tool armor efficiency");
		}
		float ranked = MeleeSkillRules.stamina(baseCost, rank, false);
		return ranked * (1.0f - efficiency);
	}

	/**
	 * True only on the server thread for a live, registered, non-spectator player in the same
	 * level, with the creative flag and selected slot as recorded. The held stack must be the same
	 * instance, or empty when the copy is empty, and must still match the copy's item, count and
	 * components.
	 */
	private static boolean normalSwingContext(ServerPlayer player, ServerLevel level, ItemStack expectedHand, ItemStack copy, int slot, boolean creative) {
		MinecraftServer server = level.getServer();
		if (!server.isSameThread() || player.isRemoved() || !player.isAlive() || player.level() != level || server.getPlayerList().getPlayer(player.getUUID()) != player || player.isSpectator() || player.getAbilities().instabuild != creative || player.getInventory().getSelectedSlot() != slot) {
			return false;
		}
		ItemStack current = player.getMainHandItem();
		return (copy.isEmpty() ? current.isEmpty() : current == expectedHand) && ItemStack.matches(copy, current);
	}

	/**
	 * Mining variant: creative players always fail, and only the identity of the held stack is
	 * checked, not its contents.
	 */
	private static boolean normalMiningContext(ServerPlayer player, ServerLevel level, ItemStack expectedHand, int slot) {
		MinecraftServer server = level.getServer();
		if (!server.isSameThread() || player.isRemoved() || !player.isAlive() || player.level() != level || server.getPlayerList().getPlayer(player.getUUID()) != player || player.isSpectator() || player.getAbilities().instabuild || player.getInventory().getSelectedSlot() != slot) {
			return false;
		}
		ItemStack current = player.getMainHandItem();
		return expectedHand.isEmpty() ? current.isEmpty() : current == expectedHand;
	}

	/**
	 * A known melee reference supplies its own cost. Otherwise the price is 9 at attack strength
	 * above 0.9 and 4 below. Either value is scaled by the weapon-mod stamina factor.
	 */
	public static float swingCost(ItemStack stack, float attackStrength) {
		float base = swingCost(MeleeReferences.forStack(stack).orElse(null), attackStrength);
		return base * WeaponModRules.staminaFactor(stack);
	}

	public static float swingCost(@Nullable MeleeReference reference, float attackStrength) {
		return reference != null ? (float) reference.stamina() : attackStrength > 0.9f ? 9.0f : 4.0f;
	}

	/**
	 * Unreferenced items cost 4 with an empty hand and 6 otherwise, before the weapon-mod factor.
	 */
	public static float blockCost(ItemStack stack) {
		float base = blockCost(MeleeReferences.forStack(stack).orElse(null), stack.isEmpty());
		return base * WeaponModRules.staminaFactor(stack);
	}

	public static float blockCost(@Nullable MeleeReference reference, boolean barehand) {
		return reference != null ? (float) reference.stamina() : barehand ? 4.0f : 6.0f;
	}

	public static float spendSwingFull(ServerPlayer player, float amount, int regenDelay) {
		// External callers are charged only when the spear-stab service allows it, and never with
		// a ticket.
		return !SpearStabService.foreignPaymentAllowed(player) ? 0.0f : spendSwingFull(player, amount, regenDelay, null);
	}

	/**
	 * Returns the amount charged (all of it or 0). A zero amount still claims the ticket and
	 * records a zero proof so the ticket sees a settled debit. Creative players return before any
	 * claim.
	 */
	private static float spendSwingFull(ServerPlayer player, float amount, int regenDelay, NormalMeleePaymentScope.Ticket payment) {
		if (!Float.isFinite(amount) || amount < 0.0f) {
			return 0.0f;
		}
		if (player.getAbilities().instabuild) {
			return 0.0f;
		}
		if (amount == 0.0f) {
			if (!NormalMeleePaymentScope.claimBrawlingDebit(player, payment, amount)) {
				return 0.0f;
			}
			NormalMeleePaymentScope.writtenBrawlingDebit(player, payment, new SwingDebitProof(player, payment, 0.0f));
			return 0.0f;
		}
		ServerLevel level = player.level();
		ItemStack expectedHand = player.getMainHandItem();
		ItemStack copy = expectedHand.copy();
		int slot = player.getInventory().getSelectedSlot();
		if (!normalSwingContext(player, level, expectedHand, copy, slot, false)) {
			return 0.0f;
		}
		AttachmentType<SurvivalState> type = ModAttachments.SURVIVAL_STATE.get();
		SurvivalState state = player.getExistingDataOrNull(type);
		if (state == null) {
			return 0.0f;
		}
		SurvivalStateEditor editable = new SurvivalStateEditor(state);
		CharacterStaminaCapacity.refresh(player, editable);
		// The claim comes first; the context and attachment checks are then repeated because
		// claiming and the stab checks run outside code.
		if (!NormalMeleePaymentScope.claimBrawlingDebit(player, payment, amount) || !normalSwingContext(player, level, expectedHand, copy, slot, false) || player.getExistingDataOrNull(type) != state || !SpearStabService.stabDebitAdmitted(player) || !SpearStabService.stabOwnerCurrent(player) || !normalSwingContext(player, level, expectedHand, copy, slot, false) || player.getExistingDataOrNull(type) != state || !spendSwingFull(editable, amount, regenDelay)) {
			return 0.0f;
		}
		SurvivalState after = editable.build();
		if (!normalSwingContext(player, level, expectedHand, copy, slot, false) || !SpearStabService.stabOwnerCurrent(player) || player.getExistingDataOrNull(type) != state || player.setData(type, after) != state || player.getExistingDataOrNull(type) != after) {
			return 0.0f;
		}
		if (after.stamina() <= 0.0f) {
			player.setSprinting(false);
		}
		// The debit counts only if the ticket accepts the proof; otherwise 0 is returned even
		// though stamina was written.
		return !NormalMeleePaymentScope.writtenBrawlingDebit(player, payment, new SwingDebitProof(player, payment, amount)) ? 0.0f : amount;
	}

	/**
	 * Heavy-attack counterpart. The finally block abandons the debit whenever no proof was
	 * accepted, including early returns, the zero-amount path with a rejected proof, and
	 * exceptions.
	 */
	public static float spendBrawlingHeavyFull(ServerPlayer player, float amount, int regenDelay, HeavyAttackService.HeavyBrawlingDebit debit) {
		boolean brawlingDebitWritten = false;
		try {
			if (!Float.isFinite(amount) || amount < 0.0f || player.getAbilities().instabuild || !HeavyAttackService.localHeavyBrawlingDebit(player, debit)) {
				return 0.0f;
			}
			if (amount == 0.0f) {
				if (!HeavyAttackService.claimHeavyBrawlingDebit(player, debit, amount)) {
					return 0.0f;
				}
				brawlingDebitWritten = HeavyAttackService.writtenHeavyBrawlingDebit(player, debit, new HeavySwingDebitProof(player, debit, 0.0f));
				return 0.0f;
			}
			AttachmentType<SurvivalState> type = ModAttachments.SURVIVAL_STATE.get();
			SurvivalState state = player.getExistingDataOrNull(type);
			if (state == null) {
				return 0.0f;
			}
			SurvivalStateEditor editable = new SurvivalStateEditor(state);
			CharacterStaminaCapacity.refresh(player, editable);
			if (!HeavyAttackService.claimHeavyBrawlingDebit(player, debit, amount) || !HeavyAttackService.localHeavyBrawlingDebit(player, debit) || player.getExistingDataOrNull(type) != state || !spendSwingFull(editable, amount, regenDelay)) {
				return 0.0f;
			}
			SurvivalState after = editable.build();
			if (!HeavyAttackService.localHeavyBrawlingDebit(player, debit) || player.getExistingDataOrNull(type) != state || player.setData(type, after) != state || player.getExistingDataOrNull(type) != after) {
				return 0.0f;
			}
			if (after.stamina() <= 0.0f) {
				player.setSprinting(false);
			}
			// Checked after the write; failing here returns 0 and abandons the debit although
			// stamina was already reduced.
			if (!HeavyAttackService.localHeavyBrawlingDebit(player, debit) || player.getExistingDataOrNull(type) != after) {
				return 0.0f;
			}
			brawlingDebitWritten = HeavyAttackService.writtenHeavyBrawlingDebit(player, debit, new HeavySwingDebitProof(player, debit, amount));
			return brawlingDebitWritten ? amount : 0.0f;
		} finally {
			if (!brawlingDebitWritten) {
				HeavyAttackService.abandonHeavyBrawlingDebit(player, debit);
			}
		}
	}

	/**
	 * All-or-nothing: never overdraws. Example: stamina 8, amount 9 leaves the editor untouched
	 * and returns false. A zero amount succeeds without touching the regen delay.
	 */
	static boolean spendSwingFull(SurvivalStateEditor state, float amount, int regenDelay) {
		if (!Float.isFinite(amount) || amount < 0.0f) {
			return false;
		}
		if (amount == 0.0f) {
			return true;
		}
		if (!Float.isFinite(state.stamina) || state.stamina < amount) {
			return false;
		}
		state.stamina -= amount;
		state.staminaRegenDelay = Math.max(state.staminaRegenDelay, regenDelay);
		return true;
	}

	/**
	 * Lenient charge with no jump context; stamina may go below zero.
	 */
	public static float spend(ServerPlayer player, float amount, int regenDelay) {
		return spend(player, amount, regenDelay, null, null);
	}

	/**
	 * Returns how much of the charge existing stamina covered. Jump context and route quote are
	 * used only by jumped and may both be null.
	 */
	private static float spend(ServerPlayer player, float amount, int regenDelay, ThemedBookContext.Frame jumpContext, RouteFindingJumpCost.Quote routeOwnership) {
		float baseAmount = routeOwnership == null ? amount : routeOwnership.baseAmount();
		AttachmentType<SurvivalState> attachmentType = ModAttachments.SURVIVAL_STATE.get();
		SurvivalState state = player.getData(attachmentType);
		SurvivalStateEditor editable = new SurvivalStateEditor(state);
		CharacterStaminaCapacity.refresh(player, editable);
		// Only a ground jump (not flying, riding, gliding, swimming, in lava or climbing) commits
		// route and crouch pricing.
		boolean commitsRouteJump = (jumpContext != null || routeOwnership != null) && !player.getAbilities().flying && !player.isPassenger() && !player.isFallFlying() && !player.isInWater() && !player.isInLava() && !player.onClimbable();
		// Jump charges abort if the attachment instance changed after it was read.
		if ((jumpContext != null || routeOwnership != null) && player.getExistingDataOrNull(attachmentType) != state) {
			return 0.0f;
		}
		boolean jumpAdjusted = false;
		if (jumpContext != null && commitsRouteJump && jumpContext.current() && player.getExistingDataOrNull(attachmentType) == state) {
			float previousFullAmount = amount;
			float previousRecoveryBaseAmount = baseAmount;
			// The crouch rule adjusts both the full cost and the route's base cost so the quote
			// sees consistent values.
			amount = ThemedBookRules.crouchedJumpCost(amount, jumpContext.learned(SpecialBookEffectKind.CITY_CROUCH_JUMP), jumpContext.crouched());
			if (routeOwnership != null) {
				baseAmount = ThemedBookRules.crouchedJumpCost(baseAmount, jumpContext.learned(SpecialBookEffectKind.CITY_CROUCH_JUMP), jumpContext.crouched());
			}
			jumpAdjusted = Float.compare(previousFullAmount, amount) != 0 || Float.compare(previousRecoveryBaseAmount, baseAmount) != 0;
		}
		if (routeOwnership != null) {
			// The route quote decides the final amount; a non-finite result aborts without
			// writing.
			amount = routeOwnership.commitAmount(state, amount, baseAmount, commitsRouteJump);
			if (!Float.isFinite(amount)) {
				return 0.0f;
			}
		}
		// A book-adjusted price is dropped if the book context went stale while pricing.
		if (jumpAdjusted && !jumpContext.current()) {
			return 0.0f;
		}
		float before = editable.stamina;
		// Negative amounts are treated as zero, so this never adds stamina.
		editable.stamina -= Math.max(0.0f, amount);
		editable.staminaRegenDelay = Math.max(editable.staminaRegenDelay, regenDelay);
		player.setData(attachmentType, editable.build());
		if (editable.stamina <= 0.0f) {
			player.setSprinting(false);
		}
		// Example: 5 stamina and a cost of 7 report 5; stamina already at −2 reports 0.
		return Math.max(0.0f, Math.min(before, Math.max(0.0f, amount)));
	}

	/**
	 * Read-only check with a 0.0001 tolerance for float rounding; the refreshed editor is
	 * discarded.
	 */
	public static boolean canAfford(ServerPlayer player, float amount) {
		if (!Float.isFinite(amount) || amount < 0.0f) {
			return false;
		}
		SurvivalStateEditor editable = new SurvivalStateEditor(player.getData(ModAttachments.SURVIVAL_STATE.get()));
		CharacterStaminaCapacity.refresh(player, editable);
		return editable.stamina + 0.0001f >= amount;
	}

	public static float effectiveMaximum(ServerPlayer player) {
		SurvivalStateEditor editable = new SurvivalStateEditor(player.getData(ModAttachments.SURVIVAL_STATE.get()));
		CharacterStaminaCapacity.refresh(player, editable);
		// Timed bonus statuses adjust the refreshed base maximum.
		return TimedBonusStatus.view(editable.statuses).effectiveMaxStamina(editable.maxStamina);
	}

	/**
	 * The gain is measured from the built state, so any limit applied by build() shows in the
	 * result instead of the requested amount.
	 */
	public static float restore(ServerPlayer player, float amount) {
		if (amount <= 0.0f || !Float.isFinite(amount)) {
			return 0.0f;
		}
		SurvivalStateEditor editable = new SurvivalStateEditor(player.getData(ModAttachments.SURVIVAL_STATE.get()));
		CharacterStaminaCapacity.refresh(player, editable);
		float before = editable.stamina;
		editable.stamina += amount;
		SurvivalState after = editable.build();
		player.setData(ModAttachments.SURVIVAL_STATE.get(), after);
		return Math.max(0.0f, after.stamina() - before);
	}

	/**
	 * Only this class can create a proof, so a ticket receiving one knows the debit went through
	 * here. matches compares by identity.
	 */
	public static final class SwingDebitProof {
		private final ServerPlayer player;
		private final NormalMeleePaymentScope.Ticket payment;
		private final float paid;

		private SwingDebitProof(ServerPlayer player, NormalMeleePaymentScope.Ticket payment, float paid) {
			this.player = player;
			this.payment = payment;
			this.paid = paid;
		}

		public boolean matches(ServerPlayer expectedPlayer, NormalMeleePaymentScope.Ticket expectedPayment) {
			return this.player == expectedPlayer && payment == expectedPayment;
		}

		public float paid() {
			return paid;
		}
	}

	/**
	 * Same identity-bound proof for heavy brawling debits.
	 */
	public static final class HeavySwingDebitProof {
		private final ServerPlayer player;
		private final HeavyAttackService.HeavyBrawlingDebit payment;
		private final float paid;

		private HeavySwingDebitProof(ServerPlayer player, HeavyAttackService.HeavyBrawlingDebit payment, float paid) {
			this.player = player;
			this.payment = payment;
			this.paid = paid;
		}

		public boolean matches(ServerPlayer expectedPlayer, HeavyAttackService.HeavyBrawlingDebit expectedPayment) {
			return this.player == expectedPlayer && payment == expectedPayment;
		}

		public float paid() {
			return paid;
		}
	}

	/**
	 * Snapshot of player, hand, slot, creative flag, connection and tick used to make sure a
	 * missed-stab charge lands in the exact situation it was priced for.
	 */
	private static final class StabMissContext {
		private final ServerPlayer player;
		private final ServerLevel level;
		private final ItemStack hand;
		private final ItemStack copy;
		private final int slot;
		private final boolean creative;
		private final Object connection;
		private final long tick;
		private final int playerTick;

		private StabMissContext(ServerPlayer player, ItemStack hand, ItemStack copy) {
			this.player = player;
			level = player.level();
			this.hand = hand;
			// Copied again so later changes to the caller's copy cannot affect the comparison.
			this.copy = copy.copy();
			slot = player.getInventory().getSelectedSlot();
			creative = player.getAbilities().instabuild;
			connection = player.connection;
			tick = level.getGameTime();
			playerTick = player.tickCount;
		}

		/**
		 * Empty or null stacks are refused. A context that is not current at once is never
		 * returned.
		 */
		static @Nullable StabMissContext bind(ServerPlayer player, ItemStack hand, ItemStack copy) {
			if (hand == null || copy == null || hand.isEmpty() || copy.isEmpty()) {
				return null;
			}
			StabMissContext context = new StabMissContext(player, hand, copy);
			return context.current() ? context : null;
		}

		// Valid only within the same tick, connection and held item as when bound.
		boolean current() {
			// Also requires that the connection still points back to this player object and that
			// the player has not disconnected.
			return normalSwingContext(player, level, hand, copy, slot, creative) && connection != null && player.connection == connection && player.connection.player == player && !player.hasDisconnected() && level.getGameTime() == tick && player.tickCount == playerTick;
		}
	}
}
