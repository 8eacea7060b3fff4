/*
 * Builds a drain plan as a list of Part records. Each Part holds a stack, its count when planned
 * and the amount to take from it. One pass both previews the drain and, with commit, performs it.
 * Stacks are tracked by identity, so when the slot scan reaches the selected stack it is not
 * counted a second time.
 */
package com.ixnovik.survival.motor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Gasoline refuel drain. It takes from the selected gasoline stack first, then from the inventory's
 * gasoline stacks in slot order, each stack counted once; only the last stack used may be drained
 * partially. Non-fuel items are never consumed.
 */
public final class FuelDrain {
	/**
	 * Gasoline is recognised by this exact registry id, not by a tag.
	 */
	private static final Identifier ID =
			Identifier.fromNamespaceAndPath("b7_vehicles", "gasoline");

	private FuelDrain() {}

	public static boolean isGasoline(final ItemStack stack) {
		return stack != null && !stack.isEmpty()
				&& ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
	}

	public static boolean accepts(final ItemStack stack, final TagKey<Item> configuredFuel) {
		return isGasoline(stack) || stack.is(configuredFuel);
	}

	/**
	 * Plans, or with {@code commit} applies, a drain of up to {@code requested} gasoline and returns
	 * the amount drained. In commit mode it first checks that every counted stack still has its
	 * planned count and is still gasoline, then applies the complete plan.
	 */
	public static int drain(final Inventory inventory, final ItemStack selected, final int requested, final boolean commit) {
		// A non-gasoline selected stack yields 0 even if other slots hold gasoline. A request of
		// zero or less also returns 0 without touching anything.
		if (!isGasoline(selected) || requested <= 0) return 0;
		final Set<ItemStack> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		final List<Part> parts = new ArrayList<>();
		int remaining = add(parts, seen, selected, requested);
		// The scan stops once the request is met, so later stacks are never planned.
		for (int slot = 0; remaining > 0 && slot < inventory.getContainerSize(); slot++) {
			remaining = add(parts, seen, inventory.getItem(slot), remaining);
		}
		if (commit) {
			for (final Part part : parts) {
				// Every part is validated before any shrink, so a changed stack aborts the whole
				// commit and nothing is drained.
				if (part.stack().getCount() != part.before() || !isGasoline(part.stack())) {
					throw new IllegalStateException("Gasoline inventory changed during refuel");
				}
			}
			for (final Part part : parts) {
				part.stack().shrink(part.amount());
			}
			inventory.setChanged();
		}
		// Example: requesting 10 with a selected stack of 4 and a slot stack of 16 plans parts of
		// 4 and 6 and returns 10. With only the 4, it returns 4.
		return requested - remaining;
	}

	private static int add(final List<Part> parts, final Set<ItemStack> seen,
			final ItemStack stack, final int requested) {
		// Non-gasoline and already-seen stacks pass the remaining amount through unchanged.
		if (!isGasoline(stack) || !seen.add(stack)) return requested;
		final int count = stack.getCount();
		final int amount = Math.min(count, requested);
		parts.add(new Part(stack, count, amount));
		return requested - amount;
	}

	/**
	 * before is the count seen while planning; the commit compares the stack's count against it
	 * again.
	 */
	private record Part(ItemStack stack, int before, int amount) {}
}
