/*
 * Tracks one server-side medicine use per thread so that the native consumable's Regeneration
 * effect can become a dose written into the player's survival reserve, and so that XP is granted
 * only after the item really left its slot. open snapshots the stack, its slot and a progression
 * observation into a Capture held in a ThreadLocal. beforeConsume and afterConsume record the
 * count change in the capture's claim. replaceRegeneration and removed run while effects are
 * applied, and Scope.finish calls complete, which re-observes progression and awards XP. Each step
 * re-checks player, menu, stack identity and count, and any mismatch or exception leaves the
 * native route untouched.
 */
package com.ixnovik.survival.medicine;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

/** Correlates a server-authored medicine use with its actual inventory mutation. */
public final class MedicalUseScope {
	/**
	 * Holds at most one capture per thread; set(null) removes the entry instead of storing null.
	 */
	private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();

	private MedicalUseScope() {
	}

	/**
	 * Opens the one owner/menu-scoped observation boundary for a stack that the player's normal
	 * server-side use pipeline is about to consume. Every predicate is checked before and after the
	 * core ranks/XP reads; failure keeps vanilla's route intact and grants no bonus.
	 */
	public static Scope open(ItemStack stack, Level level, LivingEntity entity) {
		// An already active capture marks a nested use. It is cleared here and restored by
		// Scope.close, and a nested open never captures on its own.
		Capture nested = ACTIVE.get();
		set(null);
		Capture opened = null;
		try {
			if (nested == null && entity instanceof ServerPlayer player
					&& level == player.level() && eligible(player, player.level())
					&& !stack.isEmpty()) {
				Optional<FieldMedicineRules.Medicine> medicine =
						FieldMedicineRules.Medicine.find(BuiltInRegistries.ITEM
								.getKey(stack.getItem()).toString());
				Supplier<ItemStack> source = locate(player, stack);
				Consumable consumable = stack.get(DataComponents.CONSUMABLE);
				// Every condition must hold: a known medicine id, a stack found in a slot, a
				// consumable with positive use time, no on-consume effects, no use remainder, no
				// data-map profile, and an existing survival state. Otherwise opened stays null
				// and the returned Scope does nothing.
				if (medicine.isPresent() && source != null
						&& consumable != null
						&& consumable.consumeTicks() > 0
						&& consumable.onConsumeEffects().isEmpty()
						&& !stack.has(DataComponents.USE_REMAINDER)
						&& stack.typeHolder().getData(DtcDataMaps.CONSUMABLE) == null
						&& player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE.get()) != null) {
					Capture candidate = new Capture(player, stack, source,
							medicine.orElseThrow());
					// The first observation is the baseline that later observations must be
					// compatible with; current is checked again because the progression reads
					// happen in between.
					candidate.observation = observe(candidate, false);
					if (candidate.observation != null && current(candidate, false)) {
						opened = candidate;
					}
				}
			}
		} catch (RuntimeException exception) {
			DtcSurvivalMod.LOGGER.warn(
					"Medical use observation unavailable; keeping the native use route",
					exception);
		}
		set(opened);
		// The Scope keeps the outer capture so close can put it back; because set(opened) runs
		// even after a caught exception, the thread holds either this capture or none until then.
		return new Scope(nested, opened);
	}

	/**
	 * Matches by instance identity, checking the player inventory first, then the menu's carried
	 * stack, then every menu slot. The returned supplier re-reads that same position, and null
	 * means the stack is in none of them.
	 */
	private static Supplier<ItemStack> locate(ServerPlayer player, ItemStack stack) {
		Inventory inventory = player.getInventory();
		for (int index = 0; index < inventory.getContainerSize(); index++) {
			int slot = index;
			if (inventory.getItem(slot) == stack) {
				return () -> inventory.getItem(slot);
			}
		}
		AbstractContainerMenu menu = player.containerMenu;
		if (menu.getCarried() == stack) {
			return menu::getCarried;
		}
		for (Slot slot : menu.slots) {
			if (slot.getItem() == stack) {
				return slot::getItem;
			}
		}
		return null;
	}

	private static boolean eligible(ServerPlayer player, ServerLevel level) {
		MinecraftServer server = level.getServer();
		// The player list must still map the UUID to this exact object, so an entity left over
		// from an earlier login is rejected.
		return server.isSameThread() && player.level() == level && player.isAlive()
				&& !player.isRemoved() && !player.isSpectator()
				&& !player.hasInfiniteMaterials()
				&& server.getPlayerList().getPlayer(player.getUUID()) == player;
	}

	private static boolean current(Capture capture, boolean afterMutation) {
		if (!eligible(capture.player, capture.level)
				|| capture.player.containerMenu != capture.menu
				|| capture.source.get() != capture.stack) {
			return false;
		}
		// Before consumption the count must equal the snapshot copy's; afterwards it must equal
		// the remainder the claim recorded. At zero the item/component comparison is skipped,
		// since an emptied stack no longer matches the copy.
		int remaining = afterMutation ? capture.claim.remaining() : capture.before.getCount();
		return capture.stack.getCount() == remaining
				&& (remaining == 0 || ItemStack.isSameItemSameComponents(
						capture.stack, capture.before))
				&& capture.before.typeHolder().getData(DtcDataMaps.CONSUMABLE) == null;
	}

	private static FieldMedicineRules.Observation observe(Capture capture,
			boolean afterMutation) {
		if (!current(capture, afterMutation)) {
			return null;
		}
		// Ranks are read twice around the ledger read, with current checked between reads. Unequal
		// rank snapshots or any failed check give null, so an observation comes only from a moment
		// when ranks held still and the stack was untouched.
		var firstRanks = CharacterProgressionApi
				.skillRanksSnapshot(capture.level.getServer(), capture.player.getUUID());
		if (!current(capture, afterMutation)) {
			return null;
		}
		Optional<CharacterProgressionApi.Snapshot> firstLedger = CharacterProgressionApi
				.snapshot(capture.player.getUUID());
		if (!current(capture, afterMutation)) {
			return null;
		}
		var secondRanks = CharacterProgressionApi
				.skillRanksSnapshot(capture.level.getServer(), capture.player.getUUID());
		return !current(capture, afterMutation) || !firstRanks.equals(secondRanks) ? null
				: new FieldMedicineRules.Observation(secondRanks, firstLedger);
	}

	/** Claims the exact pre-consume mutation for the active capture. */
	public static Object beforeConsume(ItemStack stack, int remainder, Entity owner) {
		// Only the active capture's exact stack and owner can claim. The capture itself is
		// returned as an opaque token so afterConsume can tie the new count to the same capture;
		// null means no claim.
		Capture capture = ACTIVE.get();
		return capture != null && capture.stack == stack && capture.player == owner
				&& capture.claim.beginConsume(stack.getCount(), remainder,
						current(capture, false))
						? capture : null;
	}

	public static void afterConsume(Object claim) {
		// A token whose scope is closed or replaced no longer matches ACTIVE, so the call does
		// nothing.
		if (claim instanceof Capture capture && ACTIVE.get() == capture) {
			capture.claim.consumed(capture.stack.getCount(), current(capture, true));
		}
	}

	/**
	 * Replaces only the native consumable's matching Regeneration effect with a dose stored in the
	 * survival reserve state.
	 */
	public static boolean replaceRegeneration(LivingEntity entity,
			MobEffectInstance incoming) {
		Capture capture = ACTIVE.get();
		// Only Regeneration with exactly the medicine's duration and amplifier is replaced; false
		// lets every other effect apply natively.
		if (capture == null || entity != capture.player || !incoming.is(MobEffects.REGENERATION)
				|| incoming.getDuration() != capture.medicine.duration()
				|| incoming.getAmplifier() != capture.medicine.amplifier()) {
			return false;
		}
		// Once a replacement is claimed, later matching applications return true so they are
		// suppressed rather than applied natively.
		if (capture.claim.ownsReplacement()) {
			return true;
		}
		if (!current(capture, true)) {
			return false;
		}
		try {
			FieldMedicineRules.Observation second = observe(capture, true);
			if (!FieldMedicineRules.compatible(capture.observation, second)) {
				return false;
			}
			SurvivalState current = capture.player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE.get());
			if (current == null) {
				return false;
			}
			FieldMedicineRules.Dose dose = FieldMedicineRules.dose(
					capture.medicine, second.medicineRank());
			SurvivalState replacement = FieldMedicineRules.append(current, dose,
					capture.medicine);
			// The attachment must still be the same object read above, so append's result never
			// overwrites a state changed in between.
			if (!current(capture, true)
					|| capture.player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE.get())
							!= current) {
				return false;
			}
			// From here on the native effect stays suppressed even if the write fails, which is
			// why the errors below are only logged with no fallback.
			boolean claimed = capture.claim.claimReplacement();
			if (!claimed) {
				return capture.claim.ownsReplacement();
			}
			capture.dose = dose;
			try {
				if (replacement != current) {
					capture.player.setData(ModAttachments.SURVIVAL_STATE.get(), replacement);
				}
				// The readback must return the exact replacement object. Both complete and removed
				// require reserveConfirmed, and a raised treatment rate alone counts as treatment.
				capture.reserveConfirmed = current(capture, true)
						&& capture.player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE.get())
								== replacement;
				if (capture.reserveConfirmed && replacement.injury().treatmentRate()
						> current.injury().treatmentRate()) {
					capture.treated = true;
				}
				if (!capture.reserveConfirmed) {
					DtcSurvivalMod.LOGGER.warn(
							"Consumed medical reserve readback changed for {}; no retry",
							capture.player.getUUID());
				}
			} catch (RuntimeException exception) {
				DtcSurvivalMod.LOGGER.error(
						"Consumed medical reserve outcome uncertain for {}; no native fallback or retry",
						capture.player.getUUID(), exception);
			}
			return true;
		} catch (RuntimeException exception) {
			DtcSurvivalMod.LOGGER.warn(
					"Medical reserve preparation unavailable; claimed replacement is not retried",
					exception);
			// A failure before the claim returns false and keeps the native effect, unless this
			// capture already owns a replacement.
			return capture.claim.ownsReplacement();
		}
	}

	/** Counts the flagged removal of a non-Regeneration effect as treatment. */
	public static void removed(LivingEntity entity, Holder<MobEffect> effect,
			boolean expired) {
		Capture capture = ACTIVE.get();
		// An expired non-Regeneration effect, removed after the reserve was confirmed, counts as
		// treatment for the XP check in complete.
		if (capture != null && entity == capture.player && expired && capture.reserveConfirmed
				&& effect.value() != MobEffects.REGENERATION.value() && current(capture, true)) {
			capture.treated = true;
		}
	}

	private static void complete(Capture capture, ItemStack finished) {
		if (!capture.claim.finish()) {
			return;
		}
		try {
			// XP needs the same finished stack, a confirmed reserve, and either treatment or a
			// player who was hurt at open with a positive reserve dose. For example, a full-health
			// player with no effect removed earns nothing.
			if (finished != capture.stack || !capture.reserveConfirmed
					|| !current(capture, true)
					|| (!capture.treated && (!capture.neededHealth
							|| !(capture.dose.reserve() > 0.0F)))) {
				return;
			}
			FieldMedicineRules.Observation last = observe(capture, true);
			if (!FieldMedicineRules.compatible(capture.observation, last)
					|| last.ledger().isEmpty()) {
				return;
			}
			// A present rank snapshot makes the mission gate apply. Because the mission read
			// happens in between, a third observation must still be compatible with the last one.
			if (last.ranks().isPresent() && !missionAdmitted(
					CharacterProgressionApi.missionSnapshot(capture.player.getUUID()))) {
				return;
			}
			FieldMedicineRules.Observation confirmed = observe(capture, true);
			if (!FieldMedicineRules.compatible(last, confirmed) || confirmed.ledger().isEmpty()
					|| !current(capture, true)) {
				return;
			}
			// Each request gets a fresh random id and carries the confirmed ledger revision. Codes
			// other than awarded or at_cap are only logged, with no retry and no item restore.
			CharacterProgressionApi.AwardResult result = CharacterProgressionApi.award(
					capture.player.getUUID(), new CharacterProgressionApi.AwardRequest(
							CharacterProgressionApi.AwardSource.MEDICINE_CONSUMED,
							UUID.randomUUID(), capture.dose.xp(),
							confirmed.ledger().orElseThrow().revision()));
			if (!"awarded".equals(result.code()) && !"at_cap".equals(result.code())) {
				DtcSurvivalMod.LOGGER.warn(
						"Consumed medicine XP rejected for {}: {}; no retry or item restore",
						capture.player.getUUID(), result.code());
			}
		} catch (RuntimeException exception) {
			DtcSurvivalMod.LOGGER.error(
					"Consumed medicine XP outcome unavailable or uncertain for {}; no retry or item restore",
					capture.player.getUUID(), exception);
		}
	}

	static boolean missionAdmitted(CharacterProgressionApi.MissionSnapshot mission) {
		// Unenrolled players always pass, and READY passes only when no book slot is APPLYING. A
		// READY snapshot without a book throws, and both callers catch that as a RuntimeException.
		return switch (mission.status()) {
			case UNENROLLED -> true;
			case READY -> mission.book().orElseThrow().slots().stream()
					.noneMatch(slot -> slot.physical()
							== MissionRewardReceipt.PhysicalState.APPLYING);
			case UNAVAILABLE, RECOVERY_REQUIRED -> false;
		};
	}

	private static void set(Capture capture) {
		if (capture == null) {
			ACTIVE.remove();
		} else {
			ACTIVE.set(capture);
		}
	}

	/**
	 * Per-use snapshot: menu, stack copy, a claim seeded with the starting count, and whether the
	 * player was hurt at open. The mutable fields are filled by open, replaceRegeneration and
	 * removed.
	 */
	private static final class Capture {
		final ServerPlayer player;
		final ServerLevel level;
		final AbstractContainerMenu menu;
		final ItemStack stack;
		final ItemStack before;
		final Supplier<ItemStack> source;
		final FieldMedicineRules.Medicine medicine;
		final MedicalConsumptionClaim claim;
		final boolean neededHealth;
		FieldMedicineRules.Observation observation;
		FieldMedicineRules.Dose dose;
		boolean reserveConfirmed;
		boolean treated;

		Capture(ServerPlayer player, ItemStack stack, Supplier<ItemStack> source,
				FieldMedicineRules.Medicine medicine) {
			this.player = player;
			this.level = player.level();
			this.menu = player.containerMenu;
			this.stack = stack;
			this.before = stack.copy();
			this.source = source;
			this.medicine = medicine;
			this.claim = new MedicalConsumptionClaim(stack.getCount());
			this.neededHealth = player.isHurt();
		}
	}

	/** Restores the previous capture when closed. */
	public static final class Scope implements AutoCloseable {
		private final Capture previous;
		private final Capture value;
		private boolean closed;

		private Scope(Capture previous, Capture value) {
			this.previous = previous;
			this.value = value;
		}

		/** Completes the active capture once; the previous capture returns on close. */
		public void finish(ItemStack finished) {
			// Clearing ACTIVE before complete hides the capture from calls made during the award
			// and makes a second finish a no-op.
			if (closed || value == null || ACTIVE.get() != value) {
				return;
			}
			set(null);
			complete(value, finished);
		}

		@Override
		public void close() {
			// Idempotent; it restores the outer capture even when finish was never called.
			if (!closed) {
				closed = true;
				set(previous);
			}
		}
	}
}
