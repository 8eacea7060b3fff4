/*
 * Builds a sort plan over the storage side of an open container menu and lets an atomic commit
 * apply it or roll it back. capture walks the menu's non-player slots and accepts them only if
 * they have exact slot classes, are writable by the player, belong to one container, and cover
 * every container index exactly once. Each accepted slot becomes a Binding: a copy of its stack
 * plus a MutableSlot that carries the slot's placement and stack-size rules. sort rearranges only
 * those MutableSlots. The Participant methods compare live slots with the original or planned
 * stacks, write planned stacks, or restore originals, and mark the storage changed.
 */
package com.ixnovik.survival.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.ShulkerBoxSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Atomic sort plan over the storage slots of an approved container menu. */
public final class StorageMenuPlan implements AtomicInventoryCommit.Participant {
	/**
	 * A menu whose registry key equals this identifier is approved even though its class is
	 * neither ChestMenu nor ShulkerBoxMenu.
	 */
	private static final Identifier IMMERSIVE_FURNITURE =
			Identifier.fromNamespaceAndPath("b7_loot", "furniture");

	private final AbstractContainerMenu menu;
	private final Player player;
	/**
	 * The one container that every captured slot must belong to; setChanged is called on it after
	 * every bulk write.
	 */
	private final Container storage;
	/**
	 * One binding per accepted slot, in menu slot order; the list is immutable after construction.
	 */
	private final List<Binding> bindings;
	/**
	 * The planned halves of the bindings, in the same order, so sort acts on exactly the stacks
	 * that applyPlanned writes back.
	 */
	private final List<StackTransferPlan.MutableSlot> slots;

	private StorageMenuPlan(
			AbstractContainerMenu menu,
			Player player,
			Container storage,
			List<Binding> bindings) {
		this.menu = menu;
		this.player = player;
		this.storage = storage;
		this.bindings = List.copyOf(bindings);
		this.slots = bindings.stream().map(Binding::planned).toList();
	}

	/**
	 * Returns empty rather than a partial plan as soon as any slot or validity check fails, so a
	 * plan always covers the whole container.
	 */
	public static Optional<StorageMenuPlan> capture(
			AbstractContainerMenu menu,
			Player player) {
		if (!isApprovedStorageMenu(menu) || !menu.stillValid(player)) {
			return Optional.empty();
		}
		Inventory inventory = player.getInventory();
		Container storage = null;
		Set<Integer> seen = new HashSet<>();
		// Only an exact ShulkerBoxMenu expects ShulkerBoxSlot; chest and furniture menus must use
		// plain Slot.
		boolean exactShulkerMenu = menu.getClass() == ShulkerBoxMenu.class;
		List<Binding> bindings = new ArrayList<>();
		for (Slot slot : menu.slots) {
			// Player inventory slots are skipped by identity, so only the storage container is
			// planned.
			if (slot.container == inventory) {
				continue;
			}
			if (!slot.isActive()) {
				// Inactive slots are not part of the sorted storage.
				continue;
			}
			// The exact class comparison means any slot subclass, even one extending Slot, rejects
			// the whole capture.
			if (exactShulkerMenu
					? slot.getClass() != ShulkerBoxSlot.class
					: slot.getClass() != Slot.class) {
				return Optional.empty();
			}
			// A slot the player may not take from or modify aborts the capture instead of being
			// left out.
			if (!slot.mayPickup(player) || !slot.allowModification(player)) {
				return Optional.empty();
			}
			if (storage == null) {
				storage = slot.container;
			}
			// Example: a 27-slot chest needs indices 0 to 26 each once; a second slot mapped to
			// index 5 fails seen.add, and index 27 fails the range check.
			if (storage != slot.container
					|| slot.getContainerSlot() < 0
					|| slot.getContainerSlot() >= storage.getContainerSize()
					|| !seen.add(slot.getContainerSlot())) {
				return Optional.empty();
			}
			// The copy keeps the snapshot fixed while the live slot changes; the method references
			// make the planner respect this slot's mayPlace and max stack size.
			ItemStack original = slot.getItem().copy();
			StackTransferPlan.MutableSlot planned = new StackTransferPlan.MutableSlot(
					original, slot::mayPlace, slot::getMaxStackSize);
			bindings.add(new Binding(slot, original, planned));
		}
		// Because indices are unique and in range, equal counts mean every container index is
		// bound once. Inactive slots skipped above make the count fall short, for example 26 of
		// 27, and the capture is rejected.
		if (storage == null || bindings.isEmpty() || bindings.size() != storage.getContainerSize()
				|| !storage.stillValid(player)) {
			return Optional.empty();
		}
		return Optional.of(new StorageMenuPlan(menu, player, storage, bindings));
	}

	/**
	 * The class check comes first; other menus are approved only by their registered menu type
	 * key.
	 */
	public static boolean isApprovedStorageMenu(AbstractContainerMenu menu) {
		if (isApprovedVanillaMenuClass(menu.getClass())) {
			return true;
		}
		try {
			Identifier menuType = BuiltInRegistries.MENU.getKey(menu.getType());
			return IMMERSIVE_FURNITURE.equals(menuType);
		} catch (UnsupportedOperationException ignored) {
			// Menus without a menu type are not approved.
			return false;
		}
	}

	static boolean isApprovedVanillaMenuClass(Class<?> menuClass) {
		return menuClass == ChestMenu.class || menuClass == ShulkerBoxMenu.class;
	}

	/**
	 * Returns the planned list itself, so callers see sort's rearrangement.
	 */
	public List<StackTransferPlan.MutableSlot> slots() {
		return slots;
	}

	/**
	 * Passes on consolidateAndSort's result; no live slot changes until applyPlanned.
	 */
	public boolean sort() {
		return StackTransferPlan.consolidateAndSort(slots);
	}

	@Override
	public boolean isCurrent() {
		// Requires that the player still has this exact menu open, that both validity checks pass,
		// and that no live slot changed since capture.
		return player.containerMenu == menu && menu.stillValid(player)
				&& storage.stillValid(player) && matchesOriginal();
	}

	@Override
	public boolean matchesOriginal() {
		for (Binding binding : bindings) {
			if (!ItemStack.matches(
					binding.original(), binding.live().getItem())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void applyPlanned() {
		for (Binding binding : bindings) {
			// A copy is written so the planned stack stays independent of the slot. requireMatch
			// throws if the slot ends up holding anything else; slots already written stay changed
			// until restoreOriginal runs.
			binding.live().set(binding.planned().stack().copy());
			requireMatch(binding.planned().stack(), binding.live().getItem());
		}
		storage.setChanged();
	}

	@Override
	public boolean matchesPlanned() {
		// Validity is checked before the contents, so a closed or invalid menu never counts as
		// applied.
		if (player.containerMenu != menu || !menu.stillValid(player)
				|| !storage.stillValid(player)) {
			return false;
		}
		for (Binding binding : bindings) {
			if (!ItemStack.matches(
					binding.planned().stack(), binding.live().getItem())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void restoreOriginal() {
		for (Binding binding : bindings) {
			// Originals are copied back unconditionally, without checking what the slots currently
			// hold.
			binding.live().set(binding.original().copy());
		}
		storage.setChanged();
	}

	private static void requireMatch(ItemStack planned, ItemStack actual) {
		if (!ItemStack.matches(planned, actual)) {
			throw new IllegalStateException("live storage slot rejected planned stack");
		}
	}

	/**
	 * Ties a live slot to its captured stack and to its planned counterpart in the sort list.
	 */
	private record Binding(
			Slot live,
			ItemStack original,
			StackTransferPlan.MutableSlot planned) {
	}
}
