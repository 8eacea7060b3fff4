/*
 * Decides, from before-and-after item snapshots, how many crafted items a click on slot 0 actually
 * delivered to the cursor or the inventory. The click predicates classify the input. The gain
 * methods return the count they can prove, or 0 or -1 when they cannot. ShiftSession collects the
 * stacks seen during one shift-click and hands them over only if the whole sequence stayed clean.
 */
package com.ixnovik.survival.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

final class CharacterCraftReceiptProof {
	private CharacterCraftReceiptProof() {
	}

	static boolean cursorClick(int slotIndex, int button, ContainerInput input) {
		return slotIndex == 0
				&& input == ContainerInput.PICKUP
				&& (button == 0 || button == 1);
	}

	static boolean shiftClick(int slotIndex, int button, ContainerInput input) {
		return slotIndex == 0
				&& input == ContainerInput.QUICK_MOVE
				&& (button == 0 || button == 1);
	}

	static int cursorGain(ItemStack before, ItemStack carried,
			ItemStack taken, int takeEvents) {
		// Only a single take is counted. Example: the cursor held 1, it now carries 5 and the taken
		// result counts 4; delta is 5 - 1 = 4, which equals the taken count, so 4 is returned.
		if (takeEvents != 1 || taken.isEmpty() || carried.isEmpty()
				|| !ItemStack.isSameItemSameComponents(carried, taken)) return 0;
		int beforeCount = 0;
		if (!before.isEmpty()) {
			if (!ItemStack.isSameItemSameComponents(before, taken)) return 0;
			beforeCount = before.getCount();
		}
		int delta = carried.getCount() - beforeCount;
		return delta > 0 && delta == taken.getCount() ? delta : 0;
	}

	static int shiftGain(ItemStack result, ItemStack outputAfter) {
		if (result.isEmpty()) return 0;
		if (!outputAfter.isEmpty()
				&& !ItemStack.isSameItemSameComponents(result, outputAfter)) return 0;
		// Example: a result of 8 with 2 left in the output gives 6, and an empty output gives the
		// full 8.
		int remaining = result.getCount() - outputAfter.getCount();
		return remaining > 0 ? remaining : 0;
	}

	static int inventoryGain(ItemStack result, ItemStack outputAfter,
			List<ItemStack> before, List<ItemStack> after) {
		int gain = shiftGain(result, outputAfter);
		// Here -1 means the inventory change cannot be matched to the craft.
		if (gain <= 0 || before.isEmpty() || before.size() != after.size()) return -1;
		long inserted = 0L;
		for (int slot = 0; slot < before.size(); slot++) {
			ItemStack oldStack = before.get(slot);
			ItemStack newStack = after.get(slot);
			if (oldStack.isEmpty() && newStack.isEmpty()) continue;
			// Unchanged slots contribute nothing
			if (!oldStack.isEmpty() && !newStack.isEmpty()
					&& ItemStack.isSameItemSameComponents(oldStack, newStack)
					&& oldStack.getCount() == newStack.getCount()) continue;
			// Every changed slot must now hold the result item, must have held nothing or that
			// same item before, and must have grown. The running total may never exceed the
			// output's loss.
			if (newStack.isEmpty()
					|| !ItemStack.isSameItemSameComponents(result, newStack)) return -1;
			if (!oldStack.isEmpty()
					&& !ItemStack.isSameItemSameComponents(result, oldStack)) return -1;
			int oldCount = oldStack.isEmpty() ? 0 : oldStack.getCount();
			int delta = newStack.getCount() - oldCount;
			if (delta <= 0) return -1;
			inserted += delta;
			if (inserted > gain) return -1;
		}
		return (int) inserted;
	}

	static final class ShiftSession {
		private final List<ItemStack> witnessed = new ArrayList<>();
		private boolean ambiguous;
		private boolean closed;

		void invalidate() {
			ambiguous = true;
			witnessed.clear();
		}

		void record(ItemStack stack) {
			// An empty stack or any failure poisons the session for good, and nothing recorded
			// after that is kept.
			if (closed || ambiguous) return;
			try {
				if (stack.isEmpty()) {
					invalidate();
					return;
				}
				witnessed.add(stack.copy());
			} catch (LinkageError | RuntimeException e) {
				invalidate();
			}
		}

		List<ItemStack> finish(boolean complete) {
			// finish works only once; later calls and later records yield nothing.
			if (closed) return List.of();
			closed = true;
			if (!complete || ambiguous) {
				witnessed.clear();
				return List.of();
			}
			try {
				List<ItemStack> copy = List.copyOf(witnessed);
				witnessed.clear();
				return copy;
			} catch (LinkageError | RuntimeException e) {
				witnessed.clear();
				return List.of();
			}
		}
	}
}
