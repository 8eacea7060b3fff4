/*
 * Stores a tool's fuel in the MOTOR_FUEL data component. Every read and write passes through
 * MotorTools.clampFuel against a capacity built from WeaponModRules.tankCapacity. Refuelling takes
 * two steps. plan previews the fuel level and the leftover fuel stack using a copy. commitRefuel
 * then applies the result, either by draining gasoline through FuelDrain or by setting the planned
 * count and fuel directly.
 */
package com.ixnovik.survival.motor;

import com.ixnovik.survival.registry.ModDataComponents;
import com.ixnovik.survival.weaponmod.WeaponModRules;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Fuel level, fuel sources and refuel planning for motor tools. Tools refuel from gasoline or from
 * items in the motor fuel tag.
 */
public final class MotorFuel {
	/** Items accepted as motor fuel besides gasoline. */
	public static final TagKey<Item> FUEL =
			TagKey.create(Registries.ITEM,
					Identifier.fromNamespaceAndPath("b7_survival", "motor_fuel"));

	private MotorFuel() {}

	public static MotorTools.Kind kind(final ItemStack stack) {
		return stack == null || stack.isEmpty()
				? null
				: MotorTools.kind(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
	}

	public static int capacity(final ItemStack stack) {
		// 300 goes to WeaponModRules.tankCapacity together with the stack, and the result is
		// passed through MotorTools.capacity.
		return MotorTools.capacity(WeaponModRules.tankCapacity(300, stack));
	}

	public static int fuel(final ItemStack stack) {
		// A stack without the component reads as 0. The stored value is checked against the
		// current capacity on read as well as on write.
		return MotorTools.clampFuel(stack.getOrDefault(ModDataComponents.MOTOR_FUEL.get(), 0), capacity(stack));
	}

	public static void setFuel(final ItemStack stack, final int fuel) {
		stack.set(ModDataComponents.MOTOR_FUEL.get(), MotorTools.clampFuel(fuel, capacity(stack)));
	}

	public static Source source(final ItemStack stack) {
		if (stack == null || stack.isEmpty()) return null;
		// Every accepted item maps to the single FUEL_ITEM source; anything else gives null.
		return FuelDrain.accepts(stack, FUEL) ? Source.FUEL_ITEM : null;
	}

	/** Finds a fuel slot other than {@code ignored}, preferring the first gasoline stack. */
	public static Found find(final Inventory inventory, final int ignored) {
		// The first non-gasoline fuel slot, kept as a fallback while the scan keeps looking for
		// gasoline.
		int loose = -1;
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			if (i == ignored) continue;
			final ItemStack stack = inventory.getItem(i);
			if (FuelDrain.isGasoline(stack)) return new Found(i, Source.FUEL_ITEM);
			// Both results carry FUEL_ITEM, so only the slot shows whether gasoline was found.
			if (loose < 0 && source(stack) != null) loose = i;
		}
		return loose < 0 ? null : new Found(loose, Source.FUEL_ITEM);
	}

	/**
	 * Gasoline adds one fuel per item up to capacity; any other fuel item is consumed once and fills
	 * the tank completely.
	 */
	public static Plan plan(final ItemStack ignored, final Source stale, final int fuel,
			final int capacity) {
		final int current = MotorTools.clampFuel(fuel, capacity);
		final int max = MotorTools.capacity(capacity);
		// No plan is made when the stack is empty, no source was given, the tank is already full,
		// or the stack's current source differs from the one the caller saw.
		if (ignored == null || ignored.isEmpty() || stale == null || current >= max || source(ignored) != stale)
			return null;
		final ItemStack after = ignored.copy();
		// Example with max 300 and current 250: 64 gasoline consumes 50 and plans 300 with 14
		// left, while 30 gasoline consumes all 30 and plans 280.
		final int consumed = FuelDrain.isGasoline(ignored)
				? Math.min(ignored.getCount(), max - current)
				: 1;
		after.shrink(consumed);
		// Non-gasoline fuel always plans a full tank from one item, whatever the starting level.
		return new Plan(FuelDrain.isGasoline(ignored) ? current + consumed : max, after);
	}

	public static void commitRefuel(final Inventory inventory, final ItemStack target,
			final ItemStack expectedAfter, final int expectedCount, final int expectedFuel) {
		// For gasoline the planned count and fuel are ignored. The drain is recomputed against the
		// live inventory for only the capacity still missing, and drain throws
		// IllegalStateException if a counted stack has changed.
		if (FuelDrain.isGasoline(expectedAfter)) {
			final int before = fuel(target);
			final int consumed =
					FuelDrain.drain(inventory, expectedAfter, capacity(target) - before, true);
			if (consumed > 0) setFuel(target, before + consumed);
			return;
		}
		// Other fuel items take the count and fuel from the plan exactly as given.
		expectedAfter.setCount(expectedCount);
		setFuel(target, expectedFuel);
	}

	public record Found(int slot, Source source) {}

	public record Plan(int fuelAfter, ItemStack remainder) {}

	public enum Source {
		FUEL_ITEM
	}
}
