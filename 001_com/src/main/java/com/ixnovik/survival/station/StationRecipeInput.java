/*
 * Wraps a list of stacks as recipe input and checks, on copies, whether sized ingredients can be
 * drawn from them at a given batch multiple. Ingredients are taken greedily in list order, so
 * items used by an earlier ingredient cannot serve a later one.
 */
package com.ixnovik.survival.station;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeInput;
import de.calsator.neofab.neoforge.common.crafting.SizedIngredient;

public final class StationRecipeInput implements RecipeInput {
	private final List<ItemStack> stacks;

	public StationRecipeInput(final List<ItemStack> stacks) {
		// The list is stored without copying, so getItem and size reflect the caller's list.
		this.stacks = stacks;
	}

	@Override
	public ItemStack getItem(final int slot) {
		return stacks.get(slot);
	}

	@Override
	public int size() {
		return stacks.size();
	}

	public boolean canTake(final List<SizedIngredient> ingredients, final int batch) {
		final List<ItemStack> simulated = new ArrayList<>(stacks.size());
		for (final ItemStack stack : stacks) simulated.add(stack.copy());
		for (final SizedIngredient sized : ingredients) {
			// The need is count times batch; for example, 3 per unit at batch 4 needs 12. Any
			// shortfall fails the check.
			if (take(simulated, sized.ingredient(), sized.count() * batch) > 0) return false;
		}
		return true;
	}

	/**
	 * Shrinks the simulated stacks in place and returns the unmet amount, which is 0 when the need
	 * is fully covered.
	 */
	static int take(final List<ItemStack> simulated, final Ingredient ingredient, int needed) {
		for (final ItemStack stack : simulated) {
			if (needed <= 0) break;
			if (stack.isEmpty() || !ingredient.test(stack)) continue;
			final int consumed = Math.min(needed, stack.getCount());
			stack.shrink(consumed);
			needed -= consumed;
		}
		return needed;
	}
}
