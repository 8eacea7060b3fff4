/*
 * Tracks, per player, an open crafting menu tied to a workbench position and pushes lockpick
 * crafting state to that player as payloads. An open event creates a Binding and publishes it at
 * once. Each server post-tick drops bindings that are no longer current and republishes the rest,
 * subject to a throttle. Close, logout and server stop remove entries. Client requests enter
 * through handle, which checks container id, nonce, a strictly consecutive serial and the current
 * revision before calling WorkbenchLockpickOwner, then force-publishes a result code.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.network.WorkbenchLockpickRequestPayload;
import com.ixnovik.survival.network.WorkbenchLockpickStatePayload;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.player.PlayerContainerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.ixvenia.dtccore.api.ConfirmedItemReceipt;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;

/** Publishes authoritative lockpick crafting state to the open workbench. */
public final class WorkbenchLockpickRelay {

	/**
	 * Live binding per player UUID. Removals use remove(key, value), so a stale binding never
	 * removes a newer one stored for the same player.
	 */
	private static final Map<UUID, Binding> OPEN = new HashMap<>();
	/**
	 * Last opening number handed out per player. It survives menu close, so each new binding gets
	 * a strictly larger number; only logout and server stop clear it.
	 */
	private static final Map<UUID, Long> OPENINGS = new HashMap<>();

	private WorkbenchLockpickRelay() {
	}

	/**
	 * Without these listeners no binding is ever created, and handle then always returns early.
	 */
	public static void install(IEventBus bus) {
		Bruecke.addListener(bus, WorkbenchLockpickRelay::opened, PlayerContainerEvent.Open.class);
		Bruecke.addListener(bus, WorkbenchLockpickRelay::closed, PlayerContainerEvent.Close.class);
		Bruecke.addListener(bus, WorkbenchLockpickRelay::logout, PlayerEvent.PlayerLoggedOutEvent.class);
		Bruecke.addListener(bus, WorkbenchLockpickRelay::tick, ServerTickEvent.Post.class);
		Bruecke.addListener(bus, WorkbenchLockpickRelay::stopped, ServerStoppedEvent.class);
	}

	private static void opened(PlayerContainerEvent.Open event) {
		// Accepts only a server player whose active menu is this event's CraftingMenu, where that
		// menu also implements WorkbenchCraftingAccess and resolves to a workbench position.
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !(event.getContainer() instanceof CraftingMenu menu)
				|| player.containerMenu != event.getContainer()
				|| !(event.getContainer() instanceof WorkbenchCraftingAccess access)) {
			return;
		}
		var position = access.dtc$workbenchPosition(player.level());
		if (position.isEmpty()) {
			return;
		}
		// A player's first opening reads 0, so the binding gets opening 1 and the next gets 2. At
		// Long.MAX_VALUE no binding is made, rather than wrapping around.
		long last = OPENINGS.getOrDefault(player.getUUID(), 0L);
		if (last == Long.MAX_VALUE) {
			return;
		}
		var binding = new Binding(player, menu, position.orElseThrow(), last + 1L);
		// The counter and map change only if the new binding passes current(), so a rejected open
		// uses up no number. The forced publish sends the initial state immediately.
		if (binding.current()) {
			OPENINGS.put(player.getUUID(), binding.opening);
			OPEN.put(player.getUUID(), binding);
			publish(binding, true);
		}
	}

	private static void closed(PlayerContainerEvent.Close event) {
		var binding = OPEN.get(event.getEntity().getUUID());
		// Identity checks keep a close event for some other player object or menu from dropping
		// the binding.
		if (binding != null && binding.player == event.getEntity() && binding.menu == event.getContainer()) {
			OPEN.remove(binding.player.getUUID(), binding);
		}
	}

	private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		var binding = OPEN.get(event.getEntity().getUUID());
		if (binding != null && binding.player == event.getEntity()) {
			OPEN.remove(binding.player.getUUID(), binding);
		}
		// Resetting the counter makes the next session's first opening 1 again.
		OPENINGS.remove(event.getEntity().getUUID());
	}

	private static void stopped(ServerStoppedEvent ignored) {
		OPEN.clear();
		OPENINGS.clear();
	}

	private static void tick(ServerTickEvent.Post event) {
		// The owner's per-tick work runs before any binding is read below.
		WorkbenchLockpickOwner.serverTick(event.getServer());
		// Iterates over a copy because publish and the removal below both modify OPEN during the
		// loop.
		for (var binding : List.copyOf(OPEN.values())) {
			// Bindings from another server instance, or no longer current, are dropped without a
			// message. The rest get an unforced publish, which the throttle may skip.
			if (binding.level.getServer() != event.getServer() || !binding.current()) {
				OPEN.remove(binding.player.getUUID(), binding);
			} else {
				publish(binding, false);
			}
		}
	}

	private static WorkbenchLockpickOwner.View read(Binding binding) {
		// When the owner has no view, this falls back to the NONE station, six empty outputs and
		// no jobs, so refresh and publish never work with a null view.
		return WorkbenchLockpickOwner.view(binding.player, binding.position)
				.orElseGet(() -> new WorkbenchLockpickOwner.View(WorkbenchLockpickRequestPayload.NONE,
						Collections.nCopies(6, ItemStack.EMPTY), List.of()));
	}

	/**
	 * Order-sensitive comparison: slot i is compared only with slot i, using item, count and
	 * components.
	 */
	private static boolean stacks(List<ItemStack> left, List<ItemStack> right) {
		if (left.size() != right.size()) {
			return false;
		}
		for (int i = 0; i < left.size(); i++) {
			if (!ItemStack.matches(left.get(i), right.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null left, meaning no earlier view, counts as a change. Job progress is not compared, so
	 * progress-only changes never raise the revision.
	 */
	private static boolean sameAuthority(WorkbenchLockpickOwner.View left, WorkbenchLockpickOwner.View right) {
		if (left == null || !left.station().equals(right.station()) || !stacks(left.outputs(), right.outputs())
				|| left.jobs().size() != right.jobs().size()) {
			return false;
		}
		for (int i = 0; i < left.jobs().size(); i++) {
			var a = left.jobs().get(i);
			var b = right.jobs().get(i);
			if (!a.job().equals(b.job()) || !a.owner().equals(b.owner()) || a.time() != b.time()
					|| a.remaining() != b.remaining() || a.held() != b.held()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the next view and cursor stack, then returns false without touching the binding if it
	 * is stale or no longer the one in OPEN. The revision rises only when an earlier view existed
	 * and station, outputs, job fields or the carried stack changed, so the first refresh keeps
	 * revision 1. It stops at Long.MAX_VALUE instead of overflowing.
	 */
	private static boolean refresh(Binding binding) {
		var next = read(binding);
		var carried = binding.menu.getCarried().copy();
		boolean semanticChanged = !sameAuthority(binding.view, next) || !ItemStack.matches(binding.carried, carried);
		if (!binding.current() || OPEN.get(binding.player.getUUID()) != binding) {
			return false;
		}
		if (binding.view != null && semanticChanged) {
			if (binding.revision == Long.MAX_VALUE) {
				return false;
			}
			binding.revision++;
		}
		binding.view = next;
		binding.carried = carried;
		return true;
	}

	private static void publish(Binding binding, boolean force) {
		try {
			var previous = binding.view;
			long revision = binding.revision;
			if (!refresh(binding)) {
				return;
			}
			long now = binding.level.getGameTime();
			// An unforced send is skipped when the revision is unchanged, the job lists are equal
			// and fewer than 20 game ticks have passed. For example, if the last send was at tick
			// 100, nothing is sent at tick 115, but tick 120 sends.
			if (!force && revision == binding.revision && previous != null && previous.jobs().equals(binding.view.jobs())
					&& binding.lastPublishedTick != Long.MIN_VALUE
					&& now - binding.lastPublishedTick < 20L) {
				return;
			}
			// The update counter never wraps; once exhausted, the binding is dropped.
			if (binding.update == Long.MAX_VALUE) {
				OPEN.remove(binding.player.getUUID(), binding);
				return;
			}
			var jobs = binding.view.jobs().stream()
					.map(job -> new WorkbenchLockpickStatePayload.Job(
							job.job(), job.owner(), job.time(), job.progress(), job.remaining(), job.held()))
					.toList();
			// The in-place increment gives every sent payload a larger update number, starting at
			// 1.
			var state = new WorkbenchLockpickStatePayload(binding.player.getUUID(),
					binding.level.dimension().identifier(), binding.menu.containerId, binding.nonce,
					binding.opening, binding.update += 1L, binding.revision, binding.serial, binding.result,
					binding.view.station(), binding.view.outputs(), jobs);
			// The payload is sent only if the binding is still current and still the one stored in
			// OPEN.
			if (!binding.current() || OPEN.get(binding.player.getUUID()) != binding) {
				return;
			}
			PacketDistributor.sendToPlayer(binding.player, state);
			binding.lastPublishedTick = now;
		} catch (RuntimeException exception) {
			// Any runtime failure drops the binding instead of propagating into the event.
			OPEN.remove(binding.player.getUUID(), binding);
		}
	}

	public static void handle(ServerPlayer player, WorkbenchLockpickRequestPayload request) {
		var binding = OPEN.get(player.getUUID());
		// The processing flag rejects a nested request for the same binding while one is being
		// handled.
		if (binding == null || binding.processing || binding.player != player) {
			return;
		}
		binding.processing = true;
		try {
			if (!binding.current() || OPEN.get(player.getUUID()) != binding
					|| request.containerId() != binding.menu.containerId || !request.nonce().equals(binding.nonce)
					|| binding.serial == Long.MAX_VALUE || request.serial() != binding.serial + 1L) {
				return;
			}
			// The serial is consumed before the revision check, so even a request rejected as
			// stale cannot be replayed.
			binding.serial = request.serial();
			if (!refresh(binding) || request.revision() != binding.revision || !binding.current()) {
				// A request built on an outdated revision gets result 9 and a forced publish that
				// carries the current revision.
				binding.result = 9;
				publish(binding, true);
				return;
			}
			switch (request.action()) {
				case 1 -> {
					var status = WorkbenchLockpickOwner.queue(player, binding.position, request.amount());
					binding.result = switch (status) {
						case QUEUED -> 1;
						case QUEUE_FULL -> 2;
						case MISSING -> 3;
						case LOCKED -> 4;
						case UNAVAILABLE -> 5;
					};
				}
				// Result 6 requires a job in the refreshed view that this player owns and that is
				// not held, plus a true return from the owner's cancel. Anything else yields 5.
				case 2 -> binding.result = binding.view.jobs().stream()
						.anyMatch(job -> job.job().equals(request.job())
								&& job.owner().equals(player.getUUID()) && !job.held())
						&& binding.current()
						&& WorkbenchLockpickOwner.cancel(player, binding.position, binding.view.station(), request.job())
								? 6
								: 5;
				case 3 -> {
					// An out-of-range slot throws here and ends in result 8 via the outer catch.
					var expected = binding.view.outputs().get(request.slot()).copy();
					var carried = binding.carried.copy();
					if (expected.isEmpty() || request.amount() > expected.getCount() || !binding.current()) {
						binding.result = 5;
						break;
					}
					var transfer = WorkbenchLockpickOwner.takeOutputToCursor(player, binding.position,
							binding.view.station(), request.slot(), request.amount(), expected, carried);
					binding.result = switch (transfer) {
						case REJECTED -> 5;
						case COMMITTED -> 7;
						case HELD -> 8;
					};
					if (transfer == WorkbenchLockpickOwner.OutputTransfer.COMMITTED) {
						try {
							// The carried stack from before the transfer and a fresh read of the
							// menu cursor are passed in, and a receipt is recorded only when the
							// proof reports confirmed.
							var gain = StationAcquisitionProof.cursorCommitted(
									transfer, expected, carried, binding.menu.getCarried().copy(), request.amount());
							if (gain.confirmed()) {
								ConfirmedItemReceipt.confirmedPlayerAcquisition(
										player, gain.prototype(), gain.count());
							}
						} catch (LinkageError | RuntimeException ignored) {
							// The acquisition receipt is best effort and never fails the transfer.
						}
					}
				}
				default -> binding.result = 5;
			}
			if (binding.current()) {
				// Pushes menu slot changes before the state payload is published.
				binding.menu.broadcastChanges();
			}
			publish(binding, true);
		} catch (RuntimeException exception) {
			// Even an unexpected failure is answered, with result 8.
			binding.result = 8;
			publish(binding, true);
		} finally {
			// Cleared in finally, so every early return also releases the flag.
			binding.processing = false;
		}
	}

	/**
	 * State for one menu opening. The nonce is random per binding, so requests aimed at an earlier
	 * opening fail the nonce check.
	 */
	private static final class Binding {
		final ServerPlayer player;
		final ServerLevel level;
		final CraftingMenu menu;
		final ServerGamePacketListenerImpl connection;
		final BlockPos position;
		final UUID nonce;
		final long opening;
		/**
		 * Revision starts at 1; update and serial start at 0, so the first payload has update 1
		 * and the first accepted request has serial 1.
		 */
		long revision = 1L;
		long update;
		long serial;
		/**
		 * Long.MIN_VALUE means never sent, which bypasses the 20-tick throttle.
		 */
		long lastPublishedTick = Long.MIN_VALUE;
		int result;
		boolean processing;
		WorkbenchLockpickOwner.View view;
		ItemStack carried = ItemStack.EMPTY;

		Binding(ServerPlayer player, CraftingMenu menu, BlockPos position, long opening) {
			this.player = player;
			this.level = player.level();
			this.menu = menu;
			this.position = position.immutable();
			this.connection = player.connection;
			this.nonce = UUID.randomUUID();
			this.opening = opening;
		}

		/**
		 * Requires the server thread, the same level and connection, a living non-spectator
		 * player, this menu still open and valid, and the workbench still at the bound position.
		 */
		boolean current() {
			return level.getServer().isSameThread() && player.level() == level && player.connection == connection
					&& !player.hasDisconnected() && player.isAlive() && !player.isSpectator()
					&& player.containerMenu == menu && WorkbenchLockpickOwner.workbenchMenuAt(menu, level, position)
					&& menu instanceof WorkbenchCraftingAccess access
					&& menu.stillValid(player) && access.dtc$workbenchAt(level, position)
					&& player.containerMenu == menu && player.level() == level && player.connection == connection;
		}
	}
}
