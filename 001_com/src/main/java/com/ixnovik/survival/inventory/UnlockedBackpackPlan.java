/*
 * Plans one sort across player inventory indices 9 to 35 and the extra backpack contents read from
 * BackpackStorage, as a single list of unrestricted MutableSlots with the main rows first. The
 * Participant methods check that neither part changed since capture. applyPlanned installs the
 * extra contents through replaceExact before writing the main rows. restoreOriginal puts the main
 * rows back and then rolls the backpack back with rollbackExact; whenever live state matches
 * neither the original nor the plan, it quarantines the transfer and throws.
 */
package com.ixnovik.survival.inventory;

import com.ixnovik.survival.equipment.BackpackStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Atomic sort plan over the main inventory rows and the extra backpack contents. */
public final class UnlockedBackpackPlan implements AtomicInventoryCommit.Participant {

	private final ServerPlayer player;
	/**
	 * The combined sort list: 27 main-row slots followed by the extra backpack entries.
	 */
	private final List<StackTransferPlan.MutableSlot> slots;
	private final List<MainBinding> mainBindings;
	private final BackpackStorage.Snapshot originalExtra;
	/**
	 * Empty when the snapshot is unusable, so later checks fall back to comparing the whole
	 * snapshot state.
	 */
	private final List<ItemStack> originalExtraItems;
	/**
	 * The extra entries of the combined list, in order, from which plannedExtra rebuilds the
	 * backpack contents.
	 */
	private final List<StackTransferPlan.MutableSlot> extraSlots;
	/**
	 * Set only after replaceExact succeeds; a non-null value tells restoreOriginal that the extra
	 * contents were installed and what they were.
	 */
	private BackpackStorage.Snapshot appliedExtra;

	private UnlockedBackpackPlan(
			ServerPlayer player,
			List<StackTransferPlan.MutableSlot> slots,
			List<MainBinding> mainBindings,
			BackpackStorage.Snapshot originalExtra,
			List<StackTransferPlan.MutableSlot> extraSlots) {
		this.player = player;
		this.slots = List.copyOf(slots);
		this.mainBindings = List.copyOf(mainBindings);
		this.originalExtra = originalExtra;
		this.originalExtraItems = originalExtra.usable() ? originalExtra.items() : List.of();
		this.extraSlots = List.copyOf(extraSlots);
	}

	public static UnlockedBackpackPlan capture(ServerPlayer player) {
		List<StackTransferPlan.MutableSlot> slots = new ArrayList<>();
		List<MainBinding> mainBindings = new ArrayList<>();
		// Main inventory rows, excluding the hotbar.
		for (int index = 9; index < 36; index++) {
			// Indices 9 through 35 give 27 slots. Each one is copied so the binding's original
			// stays fixed.
			ItemStack original = player.getInventory().getItem(index).copy();
			StackTransferPlan.MutableSlot planned =
					StackTransferPlan.MutableSlot.unrestricted(original);
			slots.add(planned);
			mainBindings.add(new MainBinding(index, original, planned));
		}
		BackpackStorage.Snapshot snapshot = BackpackStorage.read(player);
		List<StackTransferPlan.MutableSlot> extraPlans = new ArrayList<>();
		// An unusable snapshot adds no slots, so the sort then covers only the main rows.
		if (snapshot.usable()) {
			for (ItemStack stack : snapshot.items()) {
				StackTransferPlan.MutableSlot planned =
						StackTransferPlan.MutableSlot.unrestricted(stack);
				slots.add(planned);
				extraPlans.add(planned);
			}
		}
		return new UnlockedBackpackPlan(
				player, slots, mainBindings, snapshot, extraPlans);
	}

	public List<StackTransferPlan.MutableSlot> slots() {
		return slots;
	}

	public Predicate<ItemStack> variantsPresentBeforeAction() {
		// The predicate covers the combined list, including the extra backpack entries.
		return StackTransferPlan.exactVariantsPresentIn(slots);
	}

	public boolean sort() {
		return StackTransferPlan.consolidateAndSort(slots);
	}

	@Override
	public boolean isCurrent() {
		// Stricter than matchesOriginal alone, because the whole backpack state must be unchanged,
		// not just its item contents.
		return matchesOriginal() && originalExtra.sameState(BackpackStorage.read(player));
	}

	@Override
	public boolean matchesOriginal() {
		for (MainBinding binding : mainBindings) {
			if (!ItemStack.matches(binding.original(),
					player.getInventory().getItem(binding.index()))) {
				return false;
			}
		}
		BackpackStorage.Snapshot current = BackpackStorage.read(player);
		// When there were original extra items, only the contents must still match. When there
		// were none (unusable or empty), the full state must be the same.
		if (!originalExtraItems.isEmpty()) {
			return current.usable() && current.contentMatches(originalExtraItems);
		}
		return originalExtra.sameState(current);
	}

	@Override
	public void applyPlanned() {
		// The backpack goes first, so a failed replaceExact throws before any main row is written.
		if (originalExtra.usable()
				&& !BackpackStorage.replaceExact(player, originalExtra, plannedExtra())) {
			throw new IllegalStateException("extra backpack changed during bulk transfer");
		}
		if (originalExtra.usable()) {
			// Re-read after the install so a later rollback compares against what storage actually
			// holds.
			appliedExtra = BackpackStorage.read(player);
		}
		for (MainBinding binding : mainBindings) {
			// Writes a copy, then requireMatch throws if the inventory kept a different stack.
			player.getInventory().setItem(binding.index(), binding.planned().stack().copy());
			requireMatch(
					binding.planned().stack(), player.getInventory().getItem(binding.index()));
		}
		player.getInventory().setChanged();
	}

	@Override
	public boolean matchesPlanned() {
		for (MainBinding binding : mainBindings) {
			if (!ItemStack.matches(binding.planned().stack(),
					player.getInventory().getItem(binding.index()))) {
				return false;
			}
		}
		BackpackStorage.Snapshot current = BackpackStorage.read(player);
		// The same split as matchesOriginal, but compared with the planned extra contents.
		if (!originalExtraItems.isEmpty()) {
			return current.usable() && current.contentMatches(plannedExtra());
		}
		return originalExtra.sameState(current);
	}

	@Override
	public void restoreOriginal() {
		for (MainBinding binding : mainBindings) {
			ItemStack current = player.getInventory().getItem(binding.index());
			// A row that holds neither the original nor the planned stack means something else
			// changed it. That aborts with quarantine, and rows restored before it stay restored.
			if (!ItemStack.matches(current, binding.original())
					&& !ItemStack.matches(current, binding.planned().stack())) {
				BackpackStorage.quarantineTransfer(player, originalExtra, plannedExtra(),
						"bulk_native_rollback_conflict");
				throw new IllegalStateException("native backpack rollback encountered another mutation");
			}
			player.getInventory().setItem(binding.index(), binding.original().copy());
		}
		player.getInventory().setChanged();
		// When an install was recorded, the backpack is rolled back from the applied state to the
		// original. Otherwise it must still equal the original, and any difference is quarantined
		// as an unconfirmed install.
		if (appliedExtra != null) {
			if (!BackpackStorage.rollbackExact(player, appliedExtra, originalExtra)) {
				BackpackStorage.quarantineTransfer(player, originalExtra, plannedExtra(),
						"bulk_extra_rollback_conflict");
				throw new IllegalStateException("extra backpack rollback no longer owns current contents");
			}
		} else if (!originalExtra.sameState(BackpackStorage.read(player))) {
			BackpackStorage.quarantineTransfer(player, originalExtra, plannedExtra(),
					"bulk_unconfirmed_extra_install");
			throw new IllegalStateException(
					"extra backpack install requires reconciliation");
		}
	}

	private List<ItemStack> plannedExtra() {
		// Returns fresh copies in extraSlots order on every call, so callers cannot alter the
		// plan.
		return extraSlots.stream()
				.map(StackTransferPlan.MutableSlot::stack)
				.map(ItemStack::copy)
				.toList();
	}

	private static void requireMatch(ItemStack planned, ItemStack actual) {
		if (!ItemStack.matches(planned, actual)) {
			throw new IllegalStateException("backpack rejected planned stack");
		}
	}

	private record MainBinding(
			int index,
			ItemStack original,
			StackTransferPlan.MutableSlot planned) {
	}
}
