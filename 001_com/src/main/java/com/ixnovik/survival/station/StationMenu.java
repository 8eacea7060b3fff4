/*
 * Builds the container menu for a crafting station: one fuel slot, six output slots, the player's
 * inventory, and 29 synced integers describing fuel, status and up to four queued jobs. The server
 * constructor binds to the block entity and computes every data value live from it. The client
 * constructor reads the kind, position and recipe views in the order writeOpenData wrote them, and
 * backs the menu with a plain container and data array. Button ids carry either a recipe index
 * with a quantity mode or a cancel token, and only the server, where station is non-null, acts on
 * them. Item-moving clicks are wrapped in before and after captures so that confirmed acquisitions
 * are reported.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.registry.ModMenus;
import com.ixnovik.survival.station.StationRecipes.View;

import de.ixvenia.dtccore.api.ConfirmedItemReceipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.network.payload.AdvancedContainerSetDataPayload;

public final class StationMenu extends AbstractContainerMenu {
	public static final int DATA_LIT = 0;
	public static final int DATA_LIT_MAX = 1;
	public static final int DATA_JOBS = 2;
	public static final int DATA_STATUS = 3;
	public static final int DATA_TOTAL = 4;
	/** Four fields for each of four jobs: recipe index, remaining units, progress, and cancel token. */
	public static final int DATA_JOB0 = 5;
	/** Unit ticks for each of the four jobs. */
	public static final int DATA_TIME0 = 21;
	/** Worked ticks for each of the four jobs. */
	public static final int DATA_WORKED0 = 25;
	/**
	 * Ids 0 to 4 hold the station header, 5 to 20 hold the job fields, 21 to 24 hold the unit
	 * ticks and 25 to 28 hold the worked ticks, which gives 29 in total. For example, id 14 is job
	 * (14-5)/4 = 2, field (14-5)%4 = 1, which is remaining units.
	 */
	public static final int DATA_SIZE = 29;
	/**
	 * The mode sits in the low two bits of a button id and the recipe index sits above them, so
	 * recipe 3 with MODE_FIVE is button (3<<2)|1 = 13.
	 */
	public static final int MODE_ONE = 0;
	public static final int MODE_FIVE = 1;
	public static final int MODE_MAX = 2;
	/** Cancel button ids start here; lower ids encode a recipe index and a quantity mode. */
	public static final int CANCEL_BASE = 1 << 20;
	/**
	 * GUI pixel positions for the fuel slot, the top-left output slot and the player inventory.
	 */
	public static final int SLOT_FUEL_X = 104;
	public static final int SLOT_FUEL_Y = 125;
	public static final int OUTPUT_X = 238;
	public static final int OUTPUT_Y = 106;
	public static final int INVENTORY_X = 69;
	public static final int INVENTORY_Y = 152;

	/**
	 * On the client, station is null and cancelJobs stays empty, so anything that needs the block
	 * entity is rejected there.
	 */
	private final StationKind kind;
	private final BlockPos master;
	private final List<View> views;
	private final Container container;
	private final ContainerData data;
	private final StationBlockEntity station;
	private final StationCancelTokens<StationBlockEntity.Job> cancelJobs;

	/** Client constructor reading the data written by writeOpenData. */
	public StationMenu(
		final int containerId,
		final Inventory inventory,
		final RegistryFriendlyByteBuf buffer) {
		// floorMod maps any streamed value to a valid kind index. The reads must follow
		// writeOpenData's order: kind, position, views.
		this(
			containerId,
			inventory,
			StationKind.values()[Math.floorMod(buffer.readVarInt(), StationKind.values().length)],
			buffer.readBlockPos(),
			readViews(buffer),
			new SimpleContainer(7),
			new SimpleContainerData(DATA_SIZE),
			null,
			new StationCancelTokens<>());
	}

	/** Server constructor bound to the station entity. */
	public StationMenu(
		final int containerId,
		final Inventory inventory,
		final StationBlockEntity entity,
		final List<View> views) {
		// Each server menu gets its own token table, so the cancel tokens it sends only resolve
		// within this menu.
		this(containerId, inventory, entity, views, new StationCancelTokens<>());
	}

	private StationMenu(
		final int containerId,
		final Inventory inventory,
		final StationBlockEntity entity,
		final List<View> views,
		final StationCancelTokens<StationBlockEntity.Job> cancelJobs) {
		// The entity serves both as the slot container and as the station. The int-route check
		// runs on every data read, against this player's connection.
		this(containerId, inventory, entity.kind(), entity.getBlockPos(), views, entity,
			serverData(entity, views, cancelJobs, () -> intRoute(inventory.player)), entity, cancelJobs);
	}

	private StationMenu(
		final int containerId,
		final Inventory inventory,
		final StationKind kind,
		final BlockPos master,
		final List<View> views,
		final Container container,
		final ContainerData data,
		final StationBlockEntity station,
		final StationCancelTokens<StationBlockEntity.Job> cancelJobs) {
		super(ModMenus.STATION.get(), containerId);
		this.kind = kind;
		this.master = master;
		this.views = views;
		this.container = container;
		this.data = data;
		this.station = station;
		this.cancelJobs = cancelJobs;
		// Slot 0 is fuel, slots 1 to 6 are outputs and the player slots start at 7. quickMoveStack
		// relies on this ordering.
		checkContainerSize(container, 7);
		container.startOpen(inventory.player);
		// The fuel slot is hidden and refuses items when the kind uses no fuel. Otherwise it only
		// accepts blasting fuel.
		this.addSlot(new Slot(container, 0, SLOT_FUEL_X, SLOT_FUEL_Y) {
			@Override
			public boolean mayPlace(final ItemStack stack) {
				return kind.usesFuel() && isFuel(inventory.player, stack);
			}

			@Override
			public boolean isActive() { return kind.usesFuel(); }
		});
		for (int slot = 0; slot < 6; ++slot) {
			// Output slot n sits at (238 + n%3*18, 106 + n/3*18), so slot 4 is at (256, 124).
			// mayPlace is false, which makes these slots take-only.
			this.addSlot(new Slot(container, 1 + slot, OUTPUT_X + slot % 3 * 18, OUTPUT_Y + slot / 3 * 18) {
				@Override
				public boolean mayPlace(final ItemStack stack) { return false; }
			});
		}
		this.addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
		this.addDataSlots(data);
	}

	/** True when the stack burns as blasting fuel. */
	static boolean isFuel(final Player player, final ItemStack stack) {
		// A stack counts as fuel when the level's fuel values give it a positive burn time under
		// the blasting recipe type.
		return stack.getBurnTime(RecipeType.BLASTING, player.level().fuelValues()) > 0;
	}

	public static void writeOpenData(
		final RegistryFriendlyByteBuf buffer,
		final StationKind kind,
		final BlockPos master,
		final List<View> views) {
		// The client constructor reads these fields back in this exact order.
		buffer.writeVarInt(kind.ordinal());
		buffer.writeBlockPos(master);
		buffer.writeVarInt(views.size());
		for (final View view : views) View.write(buffer, view);
	}

	private static List<View> readViews(final RegistryFriendlyByteBuf buffer) {
		// The streamed view count is capped to bound the allocation.
		final int count = Math.min(buffer.readVarInt(), 512);
		final List<View> views = new ArrayList<>(count);
		for (int i = 0; i < count; ++i) views.add(View.read(buffer));
		// The returned list cannot be modified.
		return List.copyOf(views);
	}

	private static ContainerData serverData(
		final StationBlockEntity station,
		final List<View> views,
		final StationCancelTokens<StationBlockEntity.Job> cancelJobs,
		final BooleanSupplier intRoute) {
		final Map<ResourceKey<Recipe<?>>, Integer> viewIndex = new HashMap<>();
		// Jobs are sent to the client as a position in views instead of a recipe key. If a key
		// appears twice, the later index wins.
		for (int i = 0; i < views.size(); ++i) viewIndex.put(views.get(i).key(), i);
		return new ContainerData() {
			@Override
			public int get(final int id) {
				return switch (id) {
					// Header values are clamped to Short.MAX_VALUE so they fit the short-sized
					// data channel.
					case DATA_LIT -> Math.min(station.litTime(), Short.MAX_VALUE);
					case DATA_LIT_MAX -> Math.min(station.litDuration(), Short.MAX_VALUE);
					case DATA_JOBS -> station.jobs().size();
					case DATA_STATUS -> station.status();
					case DATA_TOTAL -> Math.min(station.currentTotal(), Short.MAX_VALUE);
					default -> {
						// Both the time range and the worked range map to a job with (id-21)%4.
						// For example, id 26 is job 1, worked ticks. A job slot with no job yields
						// -1.
						if (id >= DATA_TIME0) {
							final List<StationBlockEntity.Job> jobs = station.jobs();
							final int slot = (id - DATA_TIME0) % 4;
							if (slot >= jobs.size()) yield -1;
							final StationBlockEntity.Job job = jobs.get(slot);
							// When unit ticks, progress or remaining units do not fit the current
							// channel, timing gives -1 for both values.
							final int[] timing = StationMenu.timing(StationMenu.unitTicks(job,
								key -> StationMenu.currentRecipeTime(station, key)),
								job.progress(), job.remaining(), intRoute.getAsBoolean());
							yield id < DATA_WORKED0 ? timing[0] : timing[1];
						}
						// Only ids 5 to 20 reach here. For example, id 14 is job 2, field 1.
						final int slot = (id - DATA_JOB0) / 4;
						final int field = (id - DATA_JOB0) % 4;
						if (slot >= station.jobs().size()) yield -1;
						final StationBlockEntity.Job job = station.jobs().get(slot);
						yield switch (field) {
							// A job whose recipe is not among the menu's views reports -1.
							case 0 -> viewIndex.getOrDefault(job.recipe(), -1);
							case 1 -> job.remaining();
							case 2 -> Math.min(job.progress(), Short.MAX_VALUE);
							// -2: invalid snapshot or no token; -1: no snapshot.
							default -> {
								if (job.invalidSnapshot != null) yield -2;
								if (job.snapshot == null) yield -1;
								// The client sends CANCEL_BASE plus this token to cancel the job,
								// and clickMenuButton resolves the token back through the same
								// table.
								final int token = cancelJobs.token(job);
								yield token < 0 ? -2 : token;
							}
						};
					}
				};
			}

			@Override
			public void set(final int id, final int value) {}

			@Override
			public int getCount() { return DATA_SIZE; }
		};
	}

	/** Ticks per unit of the job, or -1 when unknown. */
	static int unitTicks(
		final StationBlockEntity.Job job,
		final ToIntFunction<ResourceKey<Recipe<?>>> currentTime) {
		// An invalid snapshot gives -1. Otherwise the time comes from the job's snapshot, or from
		// the current recipe, and any non-positive time also gives -1.
		if (job.invalidSnapshot != null) return -1;
		final int base = job.snapshot != null ? job.snapshot.time() : currentTime.applyAsInt(job.recipe());
		return base <= 0 ? -1 : base;
	}

	static int currentRecipeTime(
		final StationBlockEntity station,
		final ResourceKey<Recipe<?>> recipe) {
		// Outside a server level, or when the recipe is not found, the result is -1.
		return station.getLevel() instanceof ServerLevel level
			? StationRecipes.find(level, recipe).map(View::time).orElse(-1) : -1;
	}

	/** Returns unit ticks and progress, or -1 for both when a value is out of range for the data channel. */
	static int[] timing(final int unitTicks, final int progress, final int remaining, final boolean intPayload) {
		// Example: with unitTicks 40000 on the short route, dataMax is 32767, so the result is
		// {-1, -1}. Remaining units are checked but not returned, so a job with too many units
		// also hides its timing.
		final int dataMax = intPayload ? Integer.MAX_VALUE : Short.MAX_VALUE;
		return unitTicks > 0 && progress >= 0 && unitTicks <= dataMax
			&& progress <= dataMax && remaining <= dataMax
			? new int[] {unitTicks, progress } : new int[] {-1, -1 };
	}

	/** True when the player's connection accepts int-sized container data. */
	static boolean intRoute(final Player player) {
		// Returns false for any non-server player, such as the client's own player.
		return player instanceof ServerPlayer serverPlayer
			&& serverPlayer.connection != null
			&& Bruecke.hasChannel(serverPlayer.connection, AdvancedContainerSetDataPayload.TYPE);
	}

	public StationKind kind() { return kind; }
	public List<View> views() { return views; }
	/**
	 * On the client this reads the values synced into the data slots.
	 */
	public int data(final int id) { return data.get(id); }

	@Override
	public boolean clickMenuButton(final Player player, final int buttonId) {
		// Client menus and players the station does not accept as managers change nothing.
		if (station == null || !station.managed(player)) return false;
		if (buttonId >= CANCEL_BASE) {
			// If the token maps to no job, or to one no longer in the queue, the index is -1 and
			// the overlay message is sent instead.
			final StationBlockEntity.Job job = cancelJobs.value(buttonId - CANCEL_BASE);
			final int index = job == null ? -1 : station.jobs().indexOf(job);
			final boolean cancelled = index >= 0 && station.cancel(player, index);
			if (!cancelled) player.sendOverlayMessage(Component.translatable("message.b7_survival.station.cancel_held"));
			return cancelled;
		}
		// Negative ids and the unassigned mode 3 are rejected.
		if (!StationQuantityRules.menuButton(buttonId)) return false;
		// Decodes the button id. Button 13 gives recipe 3 and mode 1, which means five units.
		final int selected = buttonId >> 2;
		final int mode = buttonId & 3;
		if (selected < 0 || selected >= views.size()) return false;
		final View view = views.get(selected);
		final int quantity = switch (mode) {
			case MODE_FIVE -> 5;
			// MAX mode asks for the largest affordable amount. When that is 0, the check below
			// rejects the click.
			case MODE_MAX -> maxAffordable(player, view);
			default -> 1;
		};
		if (quantity <= 0) return false;
		// Any result other than QUEUED shows an overlay message chosen by its reason, and the
		// click reports failure.
		final StationBlockEntity.QueueResult result = station.queue(player, view, quantity);
		if (result != StationBlockEntity.QueueResult.QUEUED) {
			player.sendOverlayMessage(Component.translatable(switch (result) {
				case QUEUE_FULL -> "message.b7_survival.station.queue_full";
				case MISSING -> "message.b7_survival.station.missing";
				case LOCKED -> "message.b7_survival.station.knowledge_locked";
				default -> "message.b7_survival.station.changed";
			}));
			return false;
		}
		return true;
	}

	/** Largest affordable quantity, capped at 64, found by binary search. */
	public static int maxAffordable(final Player player, final View view) {
		// Invariant: low is always affordable (0 trivially) and the answer never exceeds high.
		// Rounding the midpoint up lets low = midpoint always make progress. With 20 affordable,
		// the midpoints go 32 no, 16 yes, 24 no, 20 yes, 22 no, 21 no, which returns 20. The
		// search assumes that if an amount is unpayable, every larger amount is unpayable too.
		int low = 0;
		int high = 64;
		while (low < high) {
			final int midpoint = low + (high - low + 1) / 2;
			if (StationStackPlan.pay(player.getInventory().getNonEquipmentItems(), view, midpoint,
				player.getAbilities().instabuild).isPresent()) {
				low = midpoint;
			} else {
				high = midpoint - 1;
			}
		}
		return low;
	}

	public static int count(final Player player, final StationRecipes.Input input) {
		// Counts are summed in a long and clamped, so many large stacks cannot overflow an int.
		long available = 0;
		for (final ItemStack stack : player.getInventory().getNonEquipmentItems()) {
			// Modded stacks are not counted.
			if (!stack.isEmpty() && !StationStackPlan.modded(stack) && input.ingredient().test(stack)) {
				available += stack.getCount();
			}
		}
		return (int) Math.min(Integer.MAX_VALUE, available);
	}

	@Override
	public void clicked(
		final int slotId,
		final int button,
		final ContainerInput clickType,
		final Player player) {
		// Acquisitions are only tracked for pickup, quick-move and pickup-all clicks by a server player.
		if (!(player instanceof ServerPlayer serverPlayer) || station == null
			|| serverPlayer.containerMenu != this
			|| clickType != ContainerInput.PICKUP
			&& clickType != ContainerInput.QUICK_MOVE
			&& clickType != ContainerInput.PICKUP_ALL) {
			super.clicked(slotId, button, clickType, player);
			return;
		}
		StationAcquisitionProof.Snapshot before = null;
		try {
			// A failed capture only skips the receipt; the click itself still proceeds.
			before = StationAcquisitionProof.capture(container, serverPlayer, getCarried());
		} catch (final LinkageError | RuntimeException ignored) {
			// No proof.
		}
		super.clicked(slotId, button, clickType, player);
		// A receipt is checked only when the first capture worked and the menu is still open after
		// the click.
		if (before != null && serverPlayer.containerMenu == this) {
			try {
				final StationAcquisitionProof.Gain gain = StationAcquisitionProof.stationClick(before,
					StationAcquisitionProof.capture(container, serverPlayer, getCarried()));
				// Only a gain that stationClick confirms is reported, with its item prototype and
				// count.
				if (gain.confirmed()) ConfirmedItemReceipt.confirmedPlayerAcquisition(serverPlayer,
					gain.prototype(), gain.count());
			} catch (final LinkageError | RuntimeException ignored) {
				// Treated as no proof.
			}
		}
	}

	@Override
	public ItemStack quickMoveStack(final Player player, final int index) {
		if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		final Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		final ItemStack stack = slot.getItem();
		final ItemStack result = stack.copy();
		// The first seven slots belong to the machine. The player slots run from there to the end,
		// and quickMoveStack treats the last nine as the hotbar.
		final int machine = 7;
		final int inventoryStart = machine;
		final int inventoryEnd = slots.size();
		// Machine items go into the player inventory, filled from the end. Fuel from the inventory
		// goes only to the fuel slot, with no fallback. Other main-inventory items go to the
		// hotbar, and hotbar items go to the main inventory.
		if (index < machine) {
			if (!moveItemStackTo(stack, inventoryStart, inventoryEnd, true)) return ItemStack.EMPTY;
		} else if (kind.usesFuel() && isFuel(player, stack)) {
			if (!moveItemStackTo(stack, 0, 1, false)) {
				return ItemStack.EMPTY;
			}
		} else if (index < inventoryEnd - 9) {
			if (!moveItemStackTo(stack, inventoryEnd - 9, inventoryEnd, false)) return ItemStack.EMPTY;
		} else if (!moveItemStackTo(stack, inventoryStart, inventoryEnd - 9, false)) {
			return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		// Returning EMPTY when nothing moved stops the repeated shift-click loop.
		if (stack.getCount() == result.getCount()) return ItemStack.EMPTY;
		slot.onTake(player, stack);
		return result;
	}

	@Override
	public boolean stillValid(final Player player) {
		// Validity comes from the entity on the server and from the plain container on the client.
		return container.stillValid(player);
	}

	@Override
	public void removed(final Player player) {
		super.removed(player);
		// Pairs with the startOpen call made in the constructor.
		container.stopOpen(player);
	}

	boolean uses(final StationBlockEntity entity) {
		// Compares by identity, so it matches only the exact entity instance this menu was built
		// with.
		return station == entity;
	}

	public BlockPos master() { return master; }
}
