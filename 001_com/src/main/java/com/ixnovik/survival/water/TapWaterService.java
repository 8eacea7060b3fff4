/*
 * Handles an empty-handed, main-hand, server-side right click on a tagged sink, basin or bath. It
 * asks the town supply what water reaches the fixture, pushes water into the fixture's fluid
 * capability and records the fill in the level's source ledger. rightClickBlock gathers the supply
 * answer, and fill inspects the tank and drives fillFailClosed, which wraps fillWith and decide.
 * feedback then turns the resulting Outcome into sounds, action-bar messages and quest discovery.
 * Any failure once an insertion may have started yields UNCERTAIN and revokes clean tap water for
 * that position. Reminder state is kept per player until logout or server stop.
 */
package com.ixnovik.survival.water;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.data.WaterQuality;
import com.ixnovik.survival.data.WaterSourceProfile;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModTags;

import de.ixvenia.dtccore.api.InteractionIntentContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.capabilities.Capabilities;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.transfer.ResourceHandler;
import de.calsator.neofab.neoforge.transfer.fluid.FluidResource;
import de.calsator.neofab.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/** Fills tap fixtures from the town water supply and records the water in the source ledger. */
public final class TapWaterService {
	static final String NO_WATER = "message.b7_survival.tap_no_water";
	static final String NO_WATER_SHORT = "message.b7_survival.tap_no_water_short";
	static final String DIRTY_WATER = "message.b7_survival.tap_dirty_water";
	static final String DIRTY_WATER_SHORT = "message.b7_survival.tap_dirty_water_short";
	static final String FULL_STALE = "message.b7_survival.tap_full_stale";
	/**
	 * Five seconds at 20 ticks per second, that is 100 ticks between reminders for one player.
	 */
	static final long REMINDER_COOLDOWN_TICKS = 5L * 20L;

	// Guarded by the class monitor.
	private static final Map<UUID, Long> NEXT_REMINDER = new HashMap<>();
	/**
	 * Keys of the form player|region|kind for conditions already explained in full. It is touched
	 * only under the class monitor and survives logout, so a returning player gets only short
	 * reminders.
	 */
	private static final Set<String> EXPLAINED = new HashSet<>();
	// Once per fixture/reason (not per interaction) keeps the log bounded while still
	// leaving a reason the first time it happens.
	private static final Set<String> WARNED_FIXTURES = ConcurrentHashMap.newKeySet();

	private TapWaterService() {}

	public static void install(IEventBus bus) {
		// Low priority lets earlier listeners cancel the event or deny block use first; this
		// handler then skips such events.
		bus.addListener(EventPriority.LOW, TapWaterService::rightClickBlock);
		bus.addListener(TapWaterService::loggedOut);
		// Server stop wipes all shared state, so explanations and warnings do not carry into the
		// next server run.
		bus.addListener((ServerStoppedEvent event) -> clear());
	}

	private static void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		// Only a live, non-spectator server player with both hands empty, clicking with the main
		// hand, qualifies; anything else returns without touching the event.
		if (event.isCanceled() || event.getUseBlock() == TriState.FALSE
				|| !InteractionIntentContext.isKeyboardBlockOnly(event)
				|| event.getHand() != InteractionHand.MAIN_HAND
				|| !(event.getEntity() instanceof ServerPlayer player)
				|| !(event.getLevel() instanceof ServerLevel level)
				|| !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()
				|| !player.isAlive() || player.isSpectator()) return;
		var pos = event.getPos();
		var state = level.getBlockState(pos);
		if (!isTapFixture(state)) return;
		var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		var supply = TapWaterSupply.query(level, pos);
		// An unconnected fixture is a deliberate no-op; the event is left untouched so normal
		// block behavior stays intact.
		if (!supply.connected()) return;
		// A connected NONE supply skips the tank entirely and becomes NO_SUPPLY. Otherwise the
		// clicked face selects the capability, and true is passed as the network flag only for a
		// DIRTY supply.
		var outcome = supply.kind() == TapWaterSupply.Kind.NONE
				? Outcome.NO_SUPPLY
				: fill(level, pos, event.getHitVec().getDirection(), id.toString(), profile(state),
				supply.kind() == TapWaterSupply.Kind.DIRTY);
		// A fixture without a usable fluid capability on this face leaves the event live for other
		// handlers.
		if (outcome == Outcome.NOT_FILLABLE) return;
		// From here the click is consumed, whether the fixture filled, was already full, had no
		// supply or ended uncertain.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		if (outcome == Outcome.FILLED) {
			// Only an actual fill is passed on to WaterIncidentLink, together with the supply's
			// region.
			WaterIncidentLink.confirmUse(level, supply.regionId());
		}
		// The stale-full flag is computed only for ALREADY_FULL, from the ledger entry at this
		// position.
		feedback(player, level, pos, supply, outcome,
				outcome == Outcome.ALREADY_FULL && exhausted(WaterSourceLedger.get(level).find(pos),
						id.toString()));
	}

	static boolean isTapFixture(BlockState state) {
		return state.is(ModTags.WATER_SINKS) || state.is(ModTags.WATER_BASINS)
				|| state.is(ModTags.WATER_BATHS);
	}

	/**
	 * Uses the block's water-source data-map entry when its portions are positive. A missing or
	 * non-positive entry falls back to a fixed stagnant profile, so every tagged fixture still
	 * gets one.
	 */
	private static WaterSourceProfile profile(BlockState state) {
		var profile = BuiltInRegistries.BLOCK.wrapAsHolder(state.getBlock())
				.getData(DtcDataMaps.WATER_SOURCE);
		return profile == null || profile.portions() <= 0 ? new WaterSourceProfile(WaterQuality.STAGNANT,
				12, 0.24F, "finite_furniture", true,
				"DTC tap fallback for a tagged fixture without a data-map profile") : profile;
	}

	private static Outcome fill(ServerLevel level, BlockPos pos, Direction face, String blockId,
			WaterSourceProfile profile, boolean network) {
		final ResourceHandler<FluidResource> handler;
		final Tank tank;
		final WaterSourceLedger ledger;
		// Capability lookup, tank inspection and ledger lookup share one guard. A fixture that
		// throws here is treated as not fillable, and nothing has been inserted yet.
		try {
			handler = level.getCapability(Capabilities.Fluid.BLOCK, pos, face);
			// A face that does not expose a tank is not a usable interaction.
			if (handler == null) return Outcome.NOT_FILLABLE;
			// A foreign fluid in the tank makes it unusable; never guess at draining it.
			tank = inspect(handler);
			if (tank.otherFluid() || profile.portions() <= 0) return Outcome.NOT_FILLABLE;
			ledger = WaterSourceLedger.get(level);
		} catch (RuntimeException | LinkageError exception) {
			// Keep the player intact, but report the broken fixture once.
			warn(blockId, "could not be read through its public fluid capability", exception);
			return Outcome.NOT_FILLABLE;
		}
		// Insertion, ledger write and revocation are handed over as callbacks. The recorder also
		// gets tank.water(), meaning whether water was present before this fill.
		Outcome outcome = fillFailClosed(tank, () -> {
			// The root transaction is committed only after the insert returns; an exception aborts it.
			try (var transaction = Transaction.openRoot()) {
				// The long free space is clamped to the int that insert takes: 5,000,000,000
				// becomes Integer.MAX_VALUE, while 750 passes unchanged.
				int inserted = handler.insert(FluidResource.of(Fluids.WATER),
						(int) Math.min(tank.space(), Integer.MAX_VALUE), transaction);
				transaction.commit();
				return inserted;
			}
		}, measured -> record(ledger, measured, pos, blockId, profile, network, tank.water()),
				// An uncertain fill revokes any clean tap water recorded for this position.
				() -> ledger.revokeCleanTapWater(pos, blockId));
		if (outcome == Outcome.UNCERTAIN) {
			warn(blockId, "failed during or after its fill; nothing is recorded and its clean tap " +
					"water is revoked (counts as dirty)", null);
		}
		return outcome;
	}

	/** Keeps a failed fill from leaving clean tap water recorded on the fixture. */
	static Outcome fillFailClosed(Tank tank, IntSupplier fill, Consumer<Outcome> record,
			Runnable revokeExposure) {
		// Every outcome except UNCERTAIN is returned as is; only UNCERTAIN triggers the
		// revocation.
		var outcome = fillWith(tank, fill, record);
		if (outcome != Outcome.UNCERTAIN) return outcome;
		try {
			revokeExposure.run();
		} catch (RuntimeException | LinkageError exception) {
			// A failing revocation is only logged; the result stays UNCERTAIN.
			DtcSurvivalMod.LOGGER.error("DTC tap water: an uncertain fill could not revoke the "
					+ "clean tap water record", exception);
		}
		return Outcome.UNCERTAIN;
	}

	/** Performs one insertion into the tank, then records the outcome. */
	static Outcome fillWith(Tank tank, IntSupplier fill, Consumer<Outcome> record) {
		int inserted = 0;
		// A tank without space is not asked to insert at all.
		if (tank.space() > 0) {
			try {
				inserted = fill.getAsInt();
			} catch (RuntimeException | LinkageError exception) {
				// Once the insertion has started without returning a count, its effect is unknown,
				// so the fill fails closed.
				return Outcome.UNCERTAIN;
			}
		}
		// Decides from the state read before insertion. Water present, zero space and nothing
		// inserted gives ALREADY_FULL; an empty tank with zero space gives NOT_FILLABLE.
		var outcome = decide(tank.water(), tank.space(), inserted);
		// NOT_FILLABLE never reaches the recorder. FILLED and ALREADY_FULL both do, and record
		// writes only FILLED.
		if (outcome == Outcome.NOT_FILLABLE) return outcome;
		try {
			record.accept(outcome);
			return outcome;
		} catch (RuntimeException | LinkageError exception) {
			// The tank may already hold the water; if the ledger cannot follow, the fill fails closed.
			return Outcome.UNCERTAIN;
		}
	}

	private static void warn(String blockId, String reason, @Nullable Throwable exception) {
		// Repeated presses intentionally do not repeat their stack trace.
		if (WARNED_FIXTURES.add(blockId + '|' + reason)) {
			DtcSurvivalMod.LOGGER.warn("DTC tap water: {} {}", blockId, reason, exception);
		}
	}

	static boolean record(WaterSourceLedger ledger, Outcome outcome, BlockPos pos, String blockId,
			WaterSourceProfile profile, boolean network, boolean previousWater) {
		// The return value tells whether a ledger write happened.
		if (outcome != Outcome.FILLED) return false;
		ledger.refillFromTap(pos, blockId, profile.sourceType(), profile.portions(), network,
				previousWater);
		return true;
	}

	/**
	 * Drives the stale-full message: true only when the entry here has no portions remaining.
	 */
	static boolean exhausted(WaterSourceLedger.@Nullable Entry entry, String blockId) {
		// Only an entry for the same fixture type counts.
		return entry != null && entry.blockId().equals(blockId) && entry.remaining() <= 0;
	}

	/**
	 * capacity is the free space measured before insertion, not the total size. Any positive
	 * insert counts as FILLED, whatever the other two values are.
	 */
	static Outcome decide(boolean hadWater, long capacity, int inserted) {
		if (inserted > 0) return Outcome.FILLED;
		// Only a tank that already holds water and has no space left counts as full.
		return hadWater && capacity <= 0 ? Outcome.ALREADY_FULL : Outcome.NOT_FILLABLE;
	}

	/**
	 * Walks every slot. A slot with a fluid outside the water tag sets otherFluid and adds no
	 * space, and a water slot sets hadWater. Free space is summed over slots that accept water: a
	 * slot holding 400 of 1000 water plus an empty 500 slot gives hadWater true and space 1100.
	 */
	static Tank inspect(ResourceHandler<FluidResource> handler) {
		var water = FluidResource.of(Fluids.WATER);
		boolean hadWater = false;
		boolean otherFluid = false;
		long space = 0;
		for (int i = 0; i < handler.size(); i++) {
			var resource = handler.getResource(i);
			long amount = handler.getAmountAsLong(i);
			if (!resource.isEmpty() && amount > 0) {
				if (!BuiltInRegistries.FLUID.wrapAsHolder(resource.getFluid()).is(FluidTags.WATER)) {
					otherFluid = true;
					continue;
				}
				hadWater = true;
			}
			if (handler.isValid(i, water)) {
				// Math.max stops a slot that reports more than its capacity from lowering the
				// total.
				space += Math.max(0, handler.getCapacityAsLong(i, water) - amount);
			}
		}
		return new Tank(hadWater, otherFluid, space);
	}

	private static void feedback(ServerPlayer player, ServerLevel level, BlockPos pos,
			TapWaterSupply.Supply supply, Outcome outcome, boolean staleFull) {
		if (outcome == Outcome.FILLED) {
			// Dirty water fills at a lower pitch than clean water.
			level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.7F,
					supply.kind() == TapWaterSupply.Kind.DIRTY ? 0.75F : 1F);
		} else if (outcome == Outcome.NO_SUPPLY) {
			// The town supply does not reach this fixture.
			level.playSound(null, pos, SoundEvents.DISPENSER_FAIL, SoundSource.BLOCKS, 0.45F, 0.6F);
		} else if (outcome == Outcome.UNCERTAIN) {
			// Already reported through the warning log; no gameplay message.
			return;
		} else if (outcome == Outcome.ALREADY_FULL) {
			if (!staleFull) return;
			player.sendSystemMessage(Component.translatable(FULL_STALE), true);
			return;
		}
		// Both a FILLED dirty supply and NO_SUPPLY arrive here; only NONE and DIRTY supplies carry
		// a message.
		String key = supply.kind() == TapWaterSupply.Kind.NONE
				? NO_WATER
				: supply.kind() == TapWaterSupply.Kind.DIRTY ? DIRTY_WATER : null;
		if (key == null) return; // Clean water fills quietly; only caution merits interruption.
		var message = message(player.getUUID(), supply, level.getGameTime());
		if (message != null) player.sendSystemMessage(Component.translatable(message), true);
		// Discovery runs on every NONE or DIRTY interaction, even when the cooldown suppressed the
		// message.
		WaterQuestService.discover(player, level, pos, supply.kind());
	}

	/** Explains a water condition the first time, then reminds at most once per player cooldown. */
	static synchronized String message(UUID player, TapWaterSupply.Supply supply, long now) {
		boolean dirty = supply.kind() == TapWaterSupply.Kind.DIRTY;
		if (!dirty && supply.kind() != TapWaterSupply.Kind.NONE) return null;
		// The first time a player meets a region and kind, the full text is returned and the
		// cooldown starts. After that the short text appears at most every 100 ticks, with one
		// cooldown per player shared across regions. A first dirty press at tick 100 gives
		// DIRTY_WATER, at 150 gives null, and at 200 gives DIRTY_WATER_SHORT, moving the next
		// reminder to 300.
		String region = supply.regionId() + '|' + supply.kind();
		if (EXPLAINED.add(player + "|" + region)) {
			NEXT_REMINDER.put(player, now + REMINDER_COOLDOWN_TICKS);
			return dirty ? DIRTY_WATER : NO_WATER;
		}
		var next = NEXT_REMINDER.get(player);
		if (next != null && now < next) return null;
		NEXT_REMINDER.put(player, now + REMINDER_COOLDOWN_TICKS);
		return dirty ? DIRTY_WATER_SHORT : NO_WATER_SHORT;
	}

	private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		synchronized (TapWaterService.class) {
			// Synchronized on the class like message, because the reminder map is a plain HashMap.
			NEXT_REMINDER.remove(event.getEntity().getUUID());
		}
	}

	static synchronized void clear() {
		NEXT_REMINDER.clear();
		EXPLAINED.clear();
		WARNED_FIXTURES.clear();
	}

	enum Outcome {
		FILLED,
		ALREADY_FULL,
		NO_SUPPLY,
		NOT_FILLABLE,
		UNCERTAIN
	}

	/**
	 * Snapshot taken before insertion: whether water is present, whether any other fluid is
	 * present, and the total free space for water.
	 */
	record Tank(boolean water, boolean otherFluid, long space) {}

}
