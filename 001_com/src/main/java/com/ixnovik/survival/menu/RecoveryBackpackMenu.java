/*
 * Menu for a recovery backpack, laid out as 45 backpack slots (0..44), then the player's main
 * inventory (45..71), then the hotbar (72..80). Shift-clicks move single stacks between the two
 * halves. transfer empties the backpack in bulk: first into main inventory slots 9..35 through a
 * simulation on copies, then, on the server, stack by stack into the equipped backpack storage.
 * After a move, a RecoveryBackpackBlockEntity is asked to remove itself when empty.
 * RecoveryBackpackItem stacks can never be placed into the backpack.
 */
package com.ixnovik.survival.menu;

import com.ixnovik.survival.block.entity.RecoveryBackpackBlockEntity;
import com.ixnovik.survival.equipment.BackpackPickupDebit;
import com.ixnovik.survival.equipment.BackpackStorage;
import com.ixnovik.survival.equipment.PocketStorage;
import com.ixnovik.survival.inventory.StackTransferPlan;
import com.ixnovik.survival.item.RecoveryBackpackItem;
import com.ixnovik.survival.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class RecoveryBackpackMenu extends AbstractContainerMenu {
	public static final int BACKPACK_SIZE = 45;
	public static final int PLAYER_MAIN_START = BACKPACK_SIZE;
	public static final int PLAYER_HOTBAR_START = BACKPACK_SIZE + 27;
	public static final int MENU_END = BACKPACK_SIZE + 36;

	private final Container backpack;
	private final Inventory playerInventory;

	public RecoveryBackpackMenu(int containerId, Inventory playerInventory) {
		// Supplies an empty 45-slot SimpleContainer in place of a real backpack.
		this(containerId, playerInventory, new SimpleContainer(BACKPACK_SIZE));
	}

	public RecoveryBackpackMenu(int containerId, Inventory playerInventory, Container backpack) {
		super(ModMenus.RECOVERY_BACKPACK.get(), containerId);
		// Throws if the container has fewer than 45 slots, since every index below assumes at
		// least that size.
		checkContainerSize(backpack, BACKPACK_SIZE);
		this.backpack = backpack;
		this.playerInventory = playerInventory;
		// This call is paired with stopOpen in removed.
		backpack.startOpen(playerInventory.player);
		for (int row = 0; row < 5; row++) {
			for (int column = 0; column < 9; column++) {
				// Example: row 4, column 8 is container index 44, drawn at x 152, y 90.
				addSlot(new Slot(backpack, column + (row * 9), 8 + (column * 18), 18 + (row * 18)) {
					@Override
					public boolean mayPlace(net.minecraft.world.item.ItemStack stack) {
						return !(stack.getItem() instanceof RecoveryBackpackItem);
					}
				});
			}
		}
		addStandardInventorySlots(playerInventory, 8, 121);
	}

	@Override
	public boolean stillValid(Player player) {
		return backpack.stillValid(player);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		if (slotIndex < 0 || slotIndex >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(slotIndex);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack result = stack.copy();
		if (slotIndex < BACKPACK_SIZE) {
			// Reverse order fills the player range starting from the hotbar end.
			if (!moveItemStackTo(stack, PLAYER_MAIN_START, MENU_END, true)) return ItemStack.EMPTY;
		} else if (stack.getItem() instanceof RecoveryBackpackItem
				|| !moveItemStackTo(stack, 0, BACKPACK_SIZE, false)) {
			return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY, result);
		} else {
			slot.setChanged();
		}
		if (stack.getCount() == result.getCount()) return ItemStack.EMPTY;
		slot.onTake(player, stack);
		removeBackpackIfEmpty();
		return result;
	}

	/**
	 * Moves backpack stacks into the main inventory, then into the equipped backpack storage.
	 * In MATCHING mode only stacks matching the main inventory or equipped pockets are moved.
	 * Returns the number of items moved.
	 */
	public int transfer(RecoveryTransferMode mode, Player requester) {
		// Only the player who owns this inventory may transfer, and only while this menu is their
		// open menu.
		if (requester != playerInventory.player || requester.containerMenu != this || !stillValid(requester)) return 0;
		// The matching examples are captured before anything moves, so items inserted during this
		// call do not widen the filter.
		List<ItemStack> unlockedExamples = mode == RecoveryTransferMode.MATCHING
				? mainInventoryExamples() : List.of();
		// Both sides are copied and moved in simulation. The real inventory and backpack are
		// written only when at least one item fits.
		ItemStack[] inventory = new ItemStack[36];
		for (int index = 0; index < inventory.length; index++) {
			inventory[index] = playerInventory.getItem(index).copy();
		}
		ItemStack[] contents = new ItemStack[BACKPACK_SIZE];
		for (int index = 0; index < contents.length; index++) {
			contents[index] = backpack.getItem(index).copy();
		}
		int inserted = 0;
		for (int index = 0; index < contents.length; index++) {
			ItemStack stack = contents[index];
			if (stack.isEmpty()) continue;
			if (mode == RecoveryTransferMode.MATCHING
					&& !matchesUnlockedStorage(requester, stack, unlockedExamples)) {
				continue;
			}
			int before = stack.getCount();
			insert(stack, inventory, 9, 36);
			inserted += before - stack.getCount();
		}
		if (inserted > 0) {
			// Only slots 9..35 are written back, so the hotbar is never changed here.
			for (int index = 9; index < inventory.length; index++) {
				playerInventory.setItem(index, inventory[index]);
			}
			for (int index = 0; index < contents.length; index++) {
				backpack.setItem(index, contents[index]);
			}
			playerInventory.setChanged();
			backpack.setChanged();
		}
		// The second phase reads the backpack as it is after the first phase and runs only for
		// server players. In ALL mode it offers every remaining stack.
		if (requester instanceof ServerPlayer player) {
			for (int index = 0; index < BACKPACK_SIZE; index++) {
				ItemStack stack = backpack.getItem(index);
				if (stack.isEmpty()) continue;
				boolean unlocked = mode == RecoveryTransferMode.ALL
						|| matchesUnlockedStorage(requester, stack, unlockedExamples);
				if (!unlocked) continue;
				inserted += transferExtra(player, index, stack);
			}
		}
		if (inserted == 0) return 0;
		backpack.setChanged();
		broadcastFullState();
		removeBackpackIfEmpty();
		return inserted;
	}

	private int transferExtra(ServerPlayer player, int index, ItemStack stack) {
		// Runs only on the server thread and only while this menu is still open and valid.
		if (!player.level().getServer().isSameThread()
				|| player.containerMenu != this || !stillValid(player)) return 0;
		BackpackStorage.Snapshot committed = BackpackStorage.read(player);
		// The slot must still hold the very stack object that was passed in.
		if (!committed.usable() || backpack.getItem(index) != stack || stack.isEmpty()) return 0;
		ItemStack original = stack.copy();
		// Plans how much of the stack fits into slots built from the snapshot's storage items,
		// accepting any item, and copies the result as the projected contents.
		List<StackTransferPlan.MutableSlot> storageSlots = committed.items().stream()
				.map(StackTransferPlan.MutableSlot::unrestricted)
				.toList();
		int movable = StackTransferPlan.transfer(
				List.of(StackTransferPlan.MutableSlot.unrestricted(stack)),
				storageSlots, ignored -> true);
		if (movable == 0) return 0;
		List<ItemStack> projected = storageSlots.stream()
				.map(StackTransferPlan.MutableSlot::stack)
				.map(ItemStack::copy)
				.toList();
		// After planning, everything is checked again: the menu, the player's state, the source
		// stack's identity and contents, and that storage still matches the snapshot.
		if (player.containerMenu != this || !stillValid(player) || !player.isAlive()
				|| player.isSpectator() || backpack.getItem(index) != stack
				|| !ItemStack.matches(stack, original)
				|| !committed.sameState(BackpackStorage.read(player))) return 0;

		BackpackPickupDebit debit = new BackpackPickupDebit(stack, movable);
		// The source slot is debited by exactly movable before storage is written.
		if (!debit.debitExact(backpack.getItem(index))) return 0;
		try {
			// If the write succeeds, the debit must still hold; otherwise the transfer is
			// quarantined and an exception aborts the call. A rejected write refunds the debit,
			// and a refund that fails is quarantined the same way.
			if (BackpackStorage.replaceExact(player, committed, projected)) {
				if (!debit.confirmExact(backpack.getItem(index))) {
					BackpackStorage.quarantineTransfer(player, committed, projected,
							"recovery_source_changed_after_credit");
					throw new IllegalStateException("recovery source changed during extra transfer");
				}
				return movable;
			}
			if (!debit.refundRejected(backpack.getItem(index))) {
				BackpackStorage.quarantineTransfer(player, committed, projected,
						"recovery_rejected_debit_conflict");
				throw new IllegalStateException("recovery source changed before rejected extra transfer refund");
			}
			return 0;
		} finally {
			// Marks the backpack changed on every exit, including the thrown ones.
			backpack.setChanged();
		}
	}

	private List<ItemStack> mainInventoryExamples() {
		var examples = new ArrayList<ItemStack>();
		// Hotbar slots 0..8 are not used as examples.
		for (int index = 9; index < 36; index++) {
			ItemStack stack = playerInventory.getItem(index);
			if (!stack.isEmpty()) examples.add(stack.copy());
		}
		return List.copyOf(examples);
	}

	private static boolean matchesUnlockedStorage(
			Player player, ItemStack stack, List<ItemStack> unlockedExamples) {
		// A stack matches if it equals any example by item and components, or if PocketStorage
		// reports a match in an equipped pocket.
		return unlockedExamples.stream().anyMatch(example -> ItemStack.isSameItemSameComponents(example, stack))
				|| PocketStorage.containsMatchingInEquippedPockets(player, stack);
	}

	/**
	 * Fills in two passes: first it tops up existing stacks of the same item and components, then
	 * it places the rest into empty slots. Example: 40 items into a range whose first slot holds
	 * 60 of 64 moves 4 there and 36 into the first empty slot. Whatever fits nowhere stays in
	 * source.
	 */
	private static void insert(ItemStack source, ItemStack[] target, int start, int end) {
		if (source.isEmpty()) return;
		for (int index = start; index < end && !source.isEmpty(); index++) {
			ItemStack destination = target[index];
			if (!destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, source)) {
				int amount = Math.min(source.getCount(), destination.getMaxStackSize() - destination.getCount());
				if (amount > 0) {
					destination.grow(amount);
					source.shrink(amount);
				}
			}
		}
		for (int index = start; index < end && !source.isEmpty(); index++) {
			if (target[index].isEmpty()) {
				int amount = Math.min(source.getCount(), source.getMaxStackSize());
				target[index] = source.copyWithCount(amount);
				source.shrink(amount);
			}
		}
	}

	private void removeBackpackIfEmpty() {
		if (backpack instanceof RecoveryBackpackBlockEntity blockEntity) {
			blockEntity.removeIfEmptyWithoutDrop();
		}
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		backpack.stopOpen(player);
	}

	public Container backpack() {
		return backpack;
	}
}
