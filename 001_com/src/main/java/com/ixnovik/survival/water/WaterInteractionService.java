/*
 * Lets a sneaking player with an empty hand or a bloody butchering tool use the water block they
 * are looking at, to drink, wash bloody hands or wash the tool. A click or a direct request starts
 * one timed pending use per player. The server tick loop re-checks that use every tick and sends
 * progress payloads. On completion it draws one portion through the ledger, applies the effect and
 * sets a cooldown. Player block placements are recorded in the ledger, and the per-player maps are
 * cleared on logout and server stop.
 */
package com.ixnovik.survival.water;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.config.SurvivalConfig;
import com.ixnovik.survival.data.WaterContainerData;
import com.ixnovik.survival.data.WaterQuality;
import com.ixnovik.survival.data.WaterSourceProfile;
import com.ixnovik.survival.engine.ConsumableService;
import com.ixnovik.survival.network.DirectDrinkProgressPayload;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModTags;

import de.ixvenia.dtccore.api.HygieneApi;
import de.ixvenia.dtccore.api.InteractionIntentContext;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.capabilities.Capabilities;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.transfer.ResourceHandler;
import de.calsator.neofab.neoforge.transfer.fluid.FluidResource;

public final class WaterInteractionService {
	/**
	 * Holds one in-progress use per player UUID; starting a different use overwrites the entry.
	 */
	private static final Map<UUID, Pending> PENDING = new HashMap<>();
	/**
	 * Game time before which a player's new use is refused; it is written only after a successful
	 * completion.
	 */
	private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
	/**
	 * Block ids whose capability lookup has already thrown, so the warning is logged once per
	 * block id until clear runs.
	 */
	private static final Set<String> WARNED_CAPABILITY_FAILURES = ConcurrentHashMap.newKeySet();
	/**
	 * Portion count for the vanilla-water fallback profile; that source is resolved as not finite,
	 * so the ledger never reads this value.
	 */
	private static final int OPEN_WATER_PORTIONS = 0;
	/**
	 * Floor for the contamination of dirty tap water; drinkData takes the larger of this and the
	 * profile's value, so a profile at 0.1 yields 0.24.
	 */
	static final float DIRTY_TAP_CONTAMINATION = 0.24F;

	private WaterInteractionService() {}

	/**
	 * Right-click listens at HIGHEST priority so it can cancel the block use before
	 * normal-priority listeners see it.
	 */
	public static void install(final IEventBus bus) {
		bus.addListener(EventPriority.HIGHEST, WaterInteractionService::rightClickBlock);
		bus.addListener(WaterInteractionService::placed);
		bus.addListener(WaterInteractionService::serverTick);
		bus.addListener(WaterInteractionService::loggedOut);
		bus.addListener((ServerStoppedEvent event) -> clear());
	}

	/**
	 * Casts its own server ray and passes that hit as the supplied target, so the position check
	 * in requestAt always matches.
	 */
	public static boolean request(final ServerPlayer player, final InteractionHand hand) {
		final BlockHitResult hit = serverRay(player);
		return hit != null && requestAt(player, hand, hit);
	}

	/**
	 * Acts only for server players on a live event that is not a keyboard block-only intent, does
	 * not deny item use and holds the sneak chord; on success it cancels with SUCCESS so normal
	 * block and item use does not also run.
	 */
	private static void rightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof final ServerPlayer player)) return;
		if (event.isCanceled()) return;
		if (InteractionIntentContext.isKeyboardBlockOnly(event)) return;
		if (event.getUseItem() == TriState.FALSE) return;
		if (!isExactChord(player, player.getItemInHand(event.getHand()))) return;
		if (requestAt(player, event.getHand(), event.getHitVec())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	/**
	 * Re-casts the ray on the server and rejects the request if the hit lands on a different block
	 * than the event reported, so only the block the server's own ray reaches is used.
	 */
	private static boolean requestAt(final ServerPlayer player, final InteractionHand hand, final BlockHitResult supplied) {
		if (!player.isAlive() || player.isSpectator() || !player.isShiftKeyDown()) return false;
		final ItemStack tool = player.getItemInHand(hand);
		if (!isExactChord(player, tool)) return false;
		final BlockHitResult hit = serverRay(player);
		if (hit == null || !hit.getBlockPos().equals(supplied.getBlockPos())) return false;
		final Resolved resolved = resolve(player.level(), hit);
		// available only checks; the portion is taken at completion in serverTick.
		if (resolved == null || !available(player.level(), resolved)) return false;
		return beginWaterUse(player, hand, resolved, tool);
	}

	/**
	 * Returns true when a use starts or the same use is already running; false during cooldown or
	 * when a held tool is not bloody.
	 */
	private static boolean beginWaterUse(final ServerPlayer player, final InteractionHand hand,
			final Resolved resolved, final ItemStack tool) {
		final long now = player.level().getGameTime();
		// The Long.MIN_VALUE default means a player without an entry is never on cooldown.
		if (COOLDOWNS.getOrDefault(player.getUUID(), Long.MIN_VALUE) > now) return false;
		final UseAction action;
		if (tool.isEmpty()) {
			// With an empty hand, washing bloody hands takes precedence over drinking.
			action = HygieneApi.isBloody(player) ? UseAction.HAND_WASH : UseAction.DRINK;
		} else {
			if (!HygieneApi.isButcheringToolBloody(tool)) return false;
			action = UseAction.TOOL_WASH;
		}
		// A repeat request with the same block, hand, action and the identical stack instance
		// (reference compare) keeps the running timer instead of restarting it.
		final Pending existing = PENDING.get(player.getUUID());
		if (existing != null && existing.pos().equals(resolved.pos())
				&& existing.hand() == hand && existing.action() == action
				&& existing.toolReference() == tool) return true;
		final int total = action == UseAction.DRINK
				? SurvivalConfig.DIRECT_DRINK_TICKS.get()
				: ServerConfig.washDurationTicks();
		// The dimension string lets validPending detect a dimension change; startedAt is level
		// game time, which serverTick compares against.
		PENDING.put(player.getUUID(), new Pending(player.level().dimension().identifier().toString(),
				resolved.pos().immutable(), resolved.face(), hand, resolved.blockId(), now, total, action, tool));
		// The first progress payload reports remaining equal to total and not completed.
		PacketDistributor.sendToPlayer(player, new DirectDrinkProgressPayload(total, total, false));
		return true;
	}

	private static void serverTick(final ServerTickEvent.Post event) {
		if (PENDING.isEmpty()) return;
		final long tick = event.getServer().getTickCount();
		final Iterator<Map.Entry<UUID, Pending>> iterator = PENDING.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<UUID, Pending> entry = iterator.next();
			final ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
			final Pending pending = entry.getValue();
			// Offline or invalid entries are dropped; a living player receives remaining 0 with
			// completed false so the progress display clears.
			if (player == null || !validPending(player, pending)) {
				if (player != null) PacketDistributor.sendToPlayer(player,
						new DirectDrinkProgressPayload(0, pending.totalTicks(), false));
				iterator.remove();
				continue;
			}
			// Example: total 40, started at 1000, game time now 1025, so elapsed is 25 and
			// remaining is 15; elapsed is clamped at zero.
			final int elapsed = (int) Math.max(0L, player.level().getGameTime() - pending.startedAt());
			final int remaining = Math.max(0, pending.totalTicks() - elapsed);
			if (remaining <= 0) {
				// The ray must still hit the same position and block id, then reserveAvailable
				// takes one portion before the effect runs; the short-circuit means a failed
				// earlier check consumes nothing.
				final BlockHitResult hit = serverRay(player);
				final Resolved resolved = hit == null ? null : resolve(player.level(), hit);
				final boolean consumed = resolved != null
						&& resolved.pos().equals(pending.pos()) && resolved.blockId().equals(pending.blockId())
						&& reserveAvailable(player.level(), resolved, 1)
						&& switch (pending.action()) {
							case DRINK -> {
								// A ledger entry is looked up only for finite sources, so its
								// tap-water flags can override the profile.
								final WaterSourceLedger.Entry entryData = resolved.finite()
										? WaterSourceLedger.get(player.level()).find(resolved.pos()) : null;
								yield ConsumableService.consumeWater(player,
										drinkData(resolved.profile(), entryData, resolved.blockId()),
										"direct:" + pending.dimension() + ":" + pending.pos().asLong() + ":" + tick);
							}
							case HAND_WASH -> HygieneApi.clearBloody(player);
							case TOOL_WASH -> {
								// Cleans the exact stack captured at start and flags the inventory
								// as changed only if blood was cleared.
								final boolean cleaned = HygieneApi.clearButcheringToolBlood(pending.toolReference());
								if (cleaned) player.getInventory().setChanged();
								yield cleaned;
							}
						};
				// The cooldown starts only after a successful use.
				if (consumed) {
					COOLDOWNS.put(player.getUUID(), player.level().getGameTime()
							+ SurvivalConfig.DIRECT_DRINK_COOLDOWN.get());
				}
				// The wash sound plays for both wash actions; a null player argument plays it for
				// every nearby listener.
				if (consumed && pending.action() != UseAction.DRINK) {
					player.level().playSound(null, player.blockPosition(),
							ModSounds.WASH_HANDS.get(), SoundSource.PLAYERS, 0.58F, 1.0F);
				}
				PacketDistributor.sendToPlayer(player, new DirectDrinkProgressPayload(
						0, pending.totalTicks(), consumed));
				// Any failure at completion shows the empty-source message in the action bar.
				if (!consumed) {
					player.sendSystemMessage(Component.translatable(
							"message.b7_survival.water_source_empty"), true);
				}
				iterator.remove();
			} else if (elapsed % 4 == 0) {
				PacketDistributor.sendToPlayer(player, new DirectDrinkProgressPayload(
						remaining, pending.totalTicks(), false));
			}
		}
	}

	/**
	 * Every start condition must still hold each tick: alive, not spectating, sneaking, same
	 * dimension and within reach plus a 0.25 margin.
	 */
	private static boolean validPending(final ServerPlayer player, final Pending pending) {
		if (!player.isAlive() || player.isSpectator() || !player.isShiftKeyDown()) return false;
		if (!player.level().dimension().identifier().toString().equals(pending.dimension())) return false;
		if (!player.isWithinBlockInteractionRange(pending.pos(), 0.25D)) return false;
		final ItemStack currentTool = player.getItemInHand(pending.hand());
		// Tool wash needs the identical stack still in hand and still bloody; drink and hand wash
		// need an empty hand, and hand wash also needs the player still bloody.
		if (pending.action() == UseAction.TOOL_WASH) {
			if (currentTool != pending.toolReference()
					|| !HygieneApi.isButcheringToolBloody(currentTool)) return false;
		} else if (!currentTool.isEmpty() || pending.action() == UseAction.HAND_WASH && !HygieneApi.isBloody(player)) {
			return false;
		}
		final BlockHitResult hit = serverRay(player);
		if (hit == null || !hit.getBlockPos().equals(pending.pos())) return false;
		final Resolved resolved = resolve(player.level(), hit);
		return resolved != null && resolved.blockId().equals(pending.blockId());
	}

	/**
	 * Builds a single-portion water record. Tap flags apply only when the ledger entry's block id
	 * matches the current block; otherwise the profile's quality, type and contamination are used.
	 */
	static WaterContainerData drinkData(final WaterSourceProfile profile,
			final WaterSourceLedger.Entry entry, final String resolvedBlockId) {
		if (entry != null && entry.blockId().equals(resolvedBlockId)) {
			if (entry.cleanTapWater()) {
				return new WaterContainerData(1, WaterQuality.CLEAN, 1, 1, "tap_water", 0.0F);
			}
			if (entry.dirtyTapWater()) {
				return new WaterContainerData(1, WaterQuality.STAGNANT, 1, 1, "tap_water_dirty",
						Math.max(profile.contamination(), DIRTY_TAP_CONTAMINATION));
			}
		}
		return new WaterContainerData(1, profile.quality(), 1, 1, profile.sourceType(), profile.contamination());
	}

	/**
	 * Consuming counterpart of available: for finite sources the ledger takes the required
	 * portions, given the profile's type and portion count; non-finite sources succeed once the
	 * capability check passes.
	 */
	private static boolean reserveAvailable(final ServerLevel level, final Resolved resolved, final int required) {
		if (resolved.capabilityBacked() && !hasFluidCapability(level, resolved.pos(), resolved.face())) return false;
		return !resolved.finite() || WaterSourceLedger.get(level).consume(resolved.pos(), resolved.blockId(),
				resolved.profile().sourceType(), resolved.profile().portions(), required);
	}

	/**
	 * A finite source is available while its ledger entry has portions remaining; getOrCreate may
	 * add that entry on the first check.
	 */
	private static boolean available(final ServerLevel level, final Resolved resolved) {
		if (resolved.capabilityBacked() && !hasFluidCapability(level, resolved.pos(), resolved.face())) return false;
		if (!resolved.finite()) return true;
		return WaterSourceLedger.get(level).getOrCreate(resolved.pos(), resolved.blockId(),
				resolved.profile().sourceType(), resolved.profile().portions()).remaining() > 0;
	}

	/**
	 * Resolves in order: data map profile, then any block whose fluid state is water (not finite,
	 * no capability), then the fixture tags (finite and capability-backed), else null.
	 */
	private static Resolved resolve(final ServerLevel level, final BlockHitResult hit) {
		final BlockPos pos = hit.getBlockPos();
		// Unloaded positions are never resolved.
		if (!level.isLoaded(pos)) return null;
		final BlockState state = level.getBlockState(pos);
		final Identifier blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		final WaterSourceProfile profile = BuiltInRegistries.BLOCK.wrapAsHolder(state.getBlock())
				.getData(DtcDataMaps.WATER_SOURCE);
		if (profile == null) {
			if (state.getFluidState().is(FluidTags.WATER)) {
				final WaterSourceProfile water = new WaterSourceProfile(WaterQuality.NATURAL,
						OPEN_WATER_PORTIONS, 0.08F, "open_water", false, "vanilla water fluid fallback");
				return new Resolved(pos.immutable(), hit.getDirection(), blockId.toString(), water, false, false);
			}
			// Blocks without a water source data map entry fall back to the optional fixture tags.
			if (state.is(ModTags.WATER_SINKS) || state.is(ModTags.WATER_TOILETS)
					|| state.is(ModTags.WATER_BASINS) || state.is(ModTags.WATER_BATHS)) {
				final WaterSourceProfile fixture = new WaterSourceProfile(WaterQuality.STAGNANT,
						12, 0.24F, "finite_furniture", true, "DTC optional fixture tag fallback");
				return new Resolved(pos.immutable(), hit.getDirection(), blockId.toString(), fixture, true, true);
			}
			return null;
		}
		// A source is finite unless its type starts with "natural" or equals "open_water", so
		// "finite_furniture" counts as finite.
		final boolean finite = !profile.sourceType().startsWith("natural")
				&& !profile.sourceType().equals("open_water");
		return new Resolved(pos.immutable(), hit.getDirection(), blockId.toString(),
				profile, finite, profile.requiresFluidCapability());
	}

	/**
	 * True only when the block offers a fluid handler on that face with some non-empty slot
	 * holding a positive amount of a water-tagged fluid; a thrown error counts as false.
	 */
	private static boolean hasFluidCapability(final ServerLevel level, final BlockPos pos, final Direction face) {
		final String blockKey = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
		try {
			final ResourceHandler<FluidResource> handler = level.getCapability(Capabilities.Fluid.BLOCK, pos, face);
			if (handler == null) return false;
			final int size = handler.size();
			for (int index = 0; index < size; index++) {
				final FluidResource resource = handler.getResource(index);
				if (!resource.isEmpty() && handler.getAmountAsLong(index) > 0L
						&& BuiltInRegistries.FLUID.wrapAsHolder(resource.getFluid()).is(FluidTags.WATER)) {
					return true;
				}
			}
			return false;
		} catch (RuntimeException | LinkageError throwable) {
			// Warn once per block and treat the source as unavailable.
			if (WARNED_CAPABILITY_FAILURES.add(blockKey)) {
				DtcSurvivalMod.LOGGER.warn("DTC Survival disabled water capability use for {} after isolated public-API failure", blockKey, throwable);
			}
			return false;
		}
	}

	/**
	 * Sneaking with either an empty hand or a bloody butchering tool; requestAt checks this again
	 * for the actual hand.
	 */
	private static boolean isExactChord(final ServerPlayer player, final ItemStack tool) {
		return player.isShiftKeyDown() && (tool.isEmpty() || HygieneApi.isButcheringToolBloody(tool));
	}

	/**
	 * Ray from the eyes out to reach plus 0.25, using outline shapes and any fluid so water
	 * surfaces count as hits; a block hit outside reach with the same margin returns null.
	 */
	private static BlockHitResult serverRay(final ServerPlayer player) {
		final Vec3 eye = player.getEyePosition();
		final Vec3 end = eye.add(player.getLookAngle().scale(player.blockInteractionRange() + 0.25D));
		final var result = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
				ClipContext.Fluid.ANY, player));
		return result instanceof BlockHitResult block && result.getType() == HitResult.Type.BLOCK
				&& player.isWithinBlockInteractionRange(block.getBlockPos(), 0.25D) ? block : null;
	}

	/**
	 * Only placements by server players in server levels are recorded, and a multi-place event
	 * also marks every replaced snapshot position.
	 */
	private static void placed(final BlockEvent.EntityPlaceEvent event) {
		if (event.isCanceled() || !(event.getLevel() instanceof final ServerLevel level)
				|| !(event.getEntity() instanceof ServerPlayer)) return;
		markPlaced(level, event.getPos());
		if (event instanceof final BlockEvent.EntityMultiPlaceEvent multi) {
			multi.getReplacedBlockSnapshots().forEach(snapshot -> markPlaced(level, snapshot.getPos()));
		}
	}

	/**
	 * Records a block only if it has a data map profile or a fixture tag, using the same
	 * "finite_furniture" type for tagged blocks as resolve.
	 */
	private static void markPlaced(final ServerLevel level, final BlockPos pos) {
		final BlockState state = level.getBlockState(pos);
		final WaterSourceProfile profile = BuiltInRegistries.BLOCK.wrapAsHolder(state.getBlock())
				.getData(DtcDataMaps.WATER_SOURCE);
		final boolean fallbackFixture = state.is(ModTags.WATER_SINKS) || state.is(ModTags.WATER_TOILETS)
				|| state.is(ModTags.WATER_BASINS) || state.is(ModTags.WATER_BATHS);
		if (profile == null && !fallbackFixture) return;
		final String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
		final String sourceType = profile == null ? "finite_furniture" : profile.sourceType();
		WaterSourceLedger.get(level).markPlayerPlaced(pos, blockId, sourceType);
	}

	/**
	 * A rejoining player starts with no pending use and no cooldown.
	 */
	private static void loggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
		final UUID id = event.getEntity().getUUID();
		PENDING.remove(id);
		COOLDOWNS.remove(id);
	}

	/**
	 * Also resets the warned set, so capability failures are logged again after a server restart.
	 */
	public static void clear() {
		PENDING.clear();
		COOLDOWNS.clear();
		WARNED_CAPABILITY_FAILURES.clear();
	}

	/**
	 * finite selects ledger bookkeeping; capabilityBacked requires a live fluid handler check
	 * before use.
	 */
	private record Resolved(BlockPos pos, Direction face, String blockId,
			WaterSourceProfile profile, boolean finite, boolean capabilityBacked) {}

	/**
	 * toolReference is compared by identity, so a different stack with equal contents does not
	 * count as the same tool.
	 */
	private record Pending(String dimension, BlockPos pos, Direction face, InteractionHand hand,
			String blockId, long startedAt, int totalTicks, UseAction action, ItemStack toolReference) {}

	private enum UseAction { DRINK, HAND_WASH, TOOL_WASH }
}
